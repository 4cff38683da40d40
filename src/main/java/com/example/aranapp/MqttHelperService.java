package com.example.aranapp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Bound service that keeps the MQTT link. Every call runs in order on one worker thread,
// so what is published or subscribed before the connection is up waits for it.
public class MqttHelperService extends Service {

    private final IBinder binder = new LocalBinder();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private MqttHelper mqttHelper;

    public class LocalBinder extends Binder {
        public MqttHelperService getService() {
            return MqttHelperService.this;
        }
    }

    private interface MqttTask {
        void run() throws MqttException;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String serverUri = getString(R.string.mqtt_broker_url);
        run(() -> {
            mqttHelper = new MqttHelper(serverUri);
            mqttHelper.connect();
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        run(() -> mqttHelper.disconnect());
        worker.shutdown();
        super.onDestroy();
    }

    public void publishMessage(String topic, String message) {
        run(() -> mqttHelper.publish(topic, message));
    }

    // Each message on the topic goes to MainActivity as a broadcast within this app
    public void subscribeTopic(String topic) {
        run(() -> mqttHelper.subscribe(topic, message -> sendBroadcast(
                new Intent("com.example.aranapp.MQTT_MESSAGE")
                        .setPackage(getPackageName())
                        .putExtra("topic", topic)
                        .putExtra("message", message))));
    }

    private void run(MqttTask task) {
        worker.execute(() -> {
            try {
                task.run();
            } catch (MqttException e) {
                Log.e("MQTTSERVICE", "MQTT error: " + e.getMessage());
            }
        });
    }
}
