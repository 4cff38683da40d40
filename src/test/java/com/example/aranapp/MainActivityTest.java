/*
 * Shared Robolectric helpers, imported statically by the other test classes, plus MainActivity
 * tests. start gives bindService the real MqttHelperService binder and builds the activity. prefs
 * exposes the AranAppPrefs store the activity restores from. reply injects a device answer as the
 * app's own SMS_RECEIVED_ACTION broadcast. await polls the main looper for results posted from
 * worker threads. The tests check the restored fields, the persisted connection choice and the
 * charting of sensor replies.
 */
package com.example.aranapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Starts MainActivity from its manifest; the host's part: bindService gets the real service's binder
    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService runs onCreate, so each start queues a broker connection on the service's
        // worker thread; without a broker this only logs an MQTT error.
        MqttHelperService service = Robolectric.setupService(MqttHelperService.class);
        // With this mapping, bindService for the service component delivers the binder to the
        // activity's connection callback.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttHelperService.class), service.onBind(null));
        // setup drives the activity through create, start, resume and visible before returning it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AranAppPrefs", Context.MODE_PRIVATE);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // A device reply as the SMS link hands it on
    static void reply(String message) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("SMS_RECEIVED_ACTION").setPackage(app.getPackageName()).putExtra("message", message));
        // Idling runs the receiver's onReceive on the main looper before returning, so callers can
        // assert right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // What comes from another thread reaches the screen through the main looper
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds, each idling the looper so that posts from
        // runOnUiThread run; the final assertTrue fails the test on timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startRestoresSavedInfoAndEnablesGetInfoOnlyWithSerialAndVersion() {
        // commit rather than apply, so the values are stored before start reads them.
        prefs().edit().putString("savedPhoneNumberText", "9121234567").putString("savedSerialNumberText", "ARAN123456")
                .putString("savedVersionText", "1.2").putString("selectedConnectionType", "MQTT").commit();
        MainActivity activity = start();
        assertEquals("ARAN", text(activity, R.id.aranText));
        assertEquals("9121234567", text(activity, R.id.phoneNumber));
        assertEquals("ARAN123456", text(activity, R.id.serialNumberText));
        assertEquals("1.2", text(activity, R.id.versionText));
        assertTrue(((RadioButton) activity.findViewById(R.id.radioMQTT)).isChecked());
        assertTrue(activity.findViewById(R.id.getInfoButton).isEnabled());
        // Starting the activity requests the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With the serial still saved but no version, Get Info stays disabled.
        prefs().edit().remove("savedVersionText").commit();
        assertFalse(start().findViewById(R.id.getInfoButton).isEnabled());
    }

    @Test
    public void connectionChoiceSurvivesRestart() {
        MainActivity activity = start();
        // Robolectric gives each test a fresh preferences store, so SMS is the default choice.
        assertTrue(((RadioButton) activity.findViewById(R.id.radioSMS)).isChecked());
        activity.findViewById(R.id.radioMQTT).performClick();
        // A second start reads only saved state, so the click itself must have stored MQTT.
        assertTrue(((RadioButton) start().findViewById(R.id.radioMQTT)).isChecked());
    }

    @Test
    public void sensorReplyChartsEachSensorThatIsOn() {
        MainActivity activity = start();
        // In each line, the middle field 1 marks a sensor as on; sensor 2 has 0 and gets no chart.
        reply("coun:\n1:1:24\n2:0:0");
        // The second reply adds a point to the same chart instead of making a new one.
        reply("coun:\n1:1:25\n2:0:0");
        LinearLayout charts = activity.findViewById(R.id.chartContainer);
        assertEquals(1, charts.getChildCount());
        LineChart chart = (LineChart) charts.getChildAt(0);
        LineDataSet points = chart.getData().getDataSets().get(0);
        assertEquals("Sensor Data: #1", points.getLabel());
        assertEquals(2, points.getEntries().size());
        assertEquals(24f, points.getEntries().get(0).getY(), 0f);
        assertEquals(25f, points.getEntries().get(1).getY(), 0f);
        assertEquals(View.GONE, activity.findViewById(R.id.noChartsMessage).getVisibility());

        // At most 100 points, the newest five in view
        for (int i = 0; i < 100; i++) reply("coun:\n1:1:30\n2:0:0");
        // 102 replies in all, yet the data set holds only 100 entries.
        assertEquals(100, chart.getData().getDataSets().get(0).getEntries().size());
        // The chart stub returns the x last passed to moveViewToX, so this checks where the
        // activity scrolled.
        assertEquals(97f, chart.getLowestVisibleX(), 0f);
    }
}
