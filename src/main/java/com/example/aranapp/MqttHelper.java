package com.example.aranapp;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

// Wraps the Eclipse Paho client: connects to the broker, subscribes, publishes,
// and hands each message that arrives on a subscribed topic to its listener
public class MqttHelper {

    public interface MQTTListener {
        void onMessageReceived(String message);
    }

    private final MqttClient client;

    public MqttHelper(String serverUri) throws MqttException {
        client = new MqttClient(serverUri, MqttClient.generateClientId(), new MemoryPersistence());
    }

    public void connect() throws MqttException {
        client.connect();
    }

    public void subscribe(String topic, MQTTListener listener) throws MqttException {
        client.subscribe(topic, (t, message) ->
                listener.onMessageReceived(new String(message.getPayload(), StandardCharsets.UTF_8)));
    }

    public void publish(String topic, String message) throws MqttException {
        client.publish(topic, message.getBytes(StandardCharsets.UTF_8), 0, false);
    }

    public void disconnect() throws MqttException {
        client.disconnect();
        client.close();
    }
}
