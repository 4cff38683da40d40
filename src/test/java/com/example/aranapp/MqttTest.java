/*
 * Integration tests of MainActivity over a real MQTT broker, with a Paho client playing the
 * device. The device subscribes to the topics the app publishes on and publishes JSON answers with
 * an sms field on the serial topic. startOnMqtt saves a serial, a version and the MQTT choice, so
 * the started activity binds the service and subscribes to that serial. listSensors drives Get
 * Info and a node-count answer to build sensor rows. Each test uses its own serial, so one test's
 * answers are not picked up by another.
 */
package com.example.aranapp;

import static com.example.aranapp.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Needs the broker that the setting mqtt_broker_url names; the test plays the controller
@RunWith(RobolectricTestRunner.class)
public class MqttTest {

    private MqttClient device;
    /**
     * The subscription callback runs on Paho's thread, so a thread-safe queue hands the messages
     * to the test thread.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Before
    public void connectDevice() throws Exception {
        device = new MqttClient(RuntimeEnvironment.getApplication().getString(R.string.mqtt_broker_url),
                MqttClient.generateClientId(), new MemoryPersistence());
        // Connecting in @Before makes every test fail early when the broker cannot be reached.
        device.connect();
    }

    @After
    public void disconnectDevice() throws Exception {
        device.disconnect();
        device.close();
    }

    // What the app publishes on the topic; the device's own JSON answers are left out
    private void listen(String topic) throws Exception {
        device.subscribe(topic, (t, message) -> {
            String text = new String(message.getPayload(), StandardCharsets.UTF_8);
            // The topic is prefixed, so next can check topic and text as one string, such as
            // "ARAN100020 node_count".
            if (!text.startsWith("{")) received.add(t + " " + text);
        });
    }

    private String next() throws InterruptedException {
        // Gives null after ten quiet seconds, so an assertEquals fails instead of hanging.
        return received.poll(10, TimeUnit.SECONDS);
    }

    private void answer(String serial, String sms, boolean retained) throws Exception {
        // QoS 1 delivers at least once; a retained answer stays on the broker and reaches a
        // subscriber that joins later.
        device.publish(serial, new JSONObject().put("sms", sms).toString().getBytes(StandardCharsets.UTF_8), 1, retained);
    }

    private MainActivity startOnMqtt(String serial) throws Exception {
        listen(serial);
        // Listening starts before the activity, so its first command on the serial topic cannot be
        // missed.
        prefs().edit().putString("savedSerialNumberText", serial).putString("savedVersionText", "1.2")
                .putString("selectedConnectionType", "MQTT").commit();
        return start();
    }

    // Sensor rows after Get Info is answered; the command's arrival shows the app is subscribed
    private LinearLayout listSensors(MainActivity activity, String serial) throws Exception {
        activity.findViewById(R.id.getInfoButton).performClick();
        assertEquals(serial + " node_count", next());
        // Two sensors: 1 is on at 24, and 2 is off.
        answer(serial, "coun:\n1:1:24\n2:0:0", false);
        LinearLayout rows = activity.findViewById(R.id.container);
        await(() -> rows.getChildCount() == 2);
        return rows;
    }

    private static Button onOff(LinearLayout rows, int index) {
        // Row children, as these tests use them: 0 the name, 1 the on/off button, 2 the progress
        // view, 3 the temperature.
        return (Button) ((LinearLayout) rows.getChildAt(index)).getChildAt(1);
    }

    @Test
    public void bindingGreetsControllerAndSubscribesSerial() throws Exception {
        listen("ARAN/Temp/Controller");
        // The answer is retained and published before the app starts, so the broker hands it over
        // as soon as the app subscribes to the serial.
        answer("ARAN100010", "SN:654321 Version:2.0", true);
        try {
            MainActivity activity = startOnMqtt("ARAN100010");
            assertEquals("ARAN/Temp/Controller Hello from Android!", next());
            // The SN value 654321 becomes the serial ARAN654321, and Version:2.0 fills the version
            // field.
            await(() -> text(activity, R.id.serialNumberText).equals("ARAN654321"));
            assertEquals("2.0", text(activity, R.id.versionText));
            // Only this app's own broadcasts may drive the screen
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(r ->
                    r.intentFilter.hasAction("com.example.aranapp.MQTT_MESSAGE") && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        } finally {
            // An empty retained payload clears the retained message on the broker; it sits in
            // finally so later runs never see it, even after a failure.
            device.publish("ARAN100010", new byte[0], 1, true);
        }
    }

    @Test
    public void getInfoPublishesNodeCountAndAnswerListsSensors() throws Exception {
        MainActivity activity = startOnMqtt("ARAN100020");
        LinearLayout rows = listSensors(activity, "ARAN100020");
        LinearLayout first = (LinearLayout) rows.getChildAt(0);
        assertEquals("Sensor 1", ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals("ON", onOff(rows, 0).getText().toString());
        // An on sensor gets a green #16A169 tint, an off one red, and an off sensor shows dashes
        // instead of a temperature.
        assertEquals(Color.parseColor("#16A169"), onOff(rows, 0).getBackgroundTintList().getDefaultColor());
        assertEquals("24 \u00B0C", ((TextView) first.getChildAt(3)).getText().toString());
        assertEquals("OFF", onOff(rows, 1).getText().toString());
        assertEquals(Color.RED, onOff(rows, 1).getBackgroundTintList().getDefaultColor());
        assertEquals("---- \u00B0C", ((TextView) ((LinearLayout) rows.getChildAt(1)).getChildAt(3)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.noDataMessage).getVisibility());
    }

    @Test
    public void getInfoBeforeServiceIsBoundSendsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to the service is refused, so the activity never gets it and a click must
        // publish nothing.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MqttHelperService.class));
        MainActivity activity = startOnMqtt("ARAN100050");
        activity.findViewById(R.id.getInfoButton).performClick();
        // One second of silence is taken as proof that nothing was sent.
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void ledButtonPublishesAndAnswerTurnsIt() throws Exception {
        MainActivity activity = startOnMqtt("ARAN100030");
        LinearLayout rows = listSensors(activity, "ARAN100030");
        View progress = ((LinearLayout) rows.getChildAt(0)).getChildAt(2);

        onOff(rows, 0).performClick();
        // The button of an on sensor asks for ledoff with the sensor number, and the progress view
        // stays until the device confirms.
        assertEquals("ARAN100030 ledoff:1", next());
        assertEquals(View.VISIBLE, progress.getVisibility());
        answer("ARAN100030", "led off OK:1", false);
        await(() -> onOff(rows, 0).getText().toString().equals("OFF"));
        assertEquals(Color.RED, onOff(rows, 0).getBackgroundTintList().getDefaultColor());
        assertEquals(View.GONE, progress.getVisibility());

        onOff(rows, 1).performClick();
        assertEquals("ARAN100030 ledon:2", next());
        answer("ARAN100030", "led on OK:2", false);
        await(() -> onOff(rows, 1).getText().toString().equals("ON"));
        assertEquals(Color.parseColor("#16A169"), onOff(rows, 1).getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void payloadThatIsNotJsonChangesNothing() throws Exception {
        MainActivity activity = startOnMqtt("ARAN100040");
        activity.findViewById(R.id.getInfoButton).performClick();
        assertEquals("ARAN100040 node_count", next());
        // A raw payload that is not JSON is sent first; the activity must not turn it into rows.
        device.publish("ARAN100040", "coun:\n1:1:24".getBytes(StandardCharsets.UTF_8), 1, false);
        answer("ARAN100040", "SN:654321 Version:2.0", false);
        // Messages on one topic arrive in order, so once the later JSON answer shows up, the
        // earlier raw one has been handled too.
        await(() -> text(activity, R.id.versionText).equals("2.0"));
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.container)).getChildCount());
    }
}
