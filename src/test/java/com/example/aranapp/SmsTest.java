/*
 * Robolectric tests of the SMS path through MainActivity. ShadowSmsManager records each text the
 * activity sends. Device replies arrive either as an SMS PDU in the system SMS_RECEIVED broadcast
 * or directly through the reply helper. The tests check that Connect needs a phone number and
 * SEND_SMS and then sends serial, and that the answer fills and stores serial and version. They
 * also check that Get Info and the LED buttons send node_count, ledoff and ledon, and that a
 * second press while an LED command is pending is refused.
 */
package com.example.aranapp;

import static com.example.aranapp.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    // An SMS-DELIVER PDU from +989121234567 carrying "SN:123456 Version:1.2"
    private static final String DEVICE_INFO_PDU =
            "00040C918919123254760000262171210000001553A72E269BD16A3690B52C9FA7DF6E5DCC2503";

    // The last SMS sent; the SmsManager lives on from test to test
    private static ShadowSmsManager.TextSmsParams lastSent() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private static String lastSms() {
        return lastSent().getText();
    }

    private static MainActivity startWithSendSms() {
        // The permission is granted before start, so sends go ahead without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        return start();
    }

    @Test
    public void connectSendsSerialRequestToTheNumber() {
        MainActivity activity = startWithSendSms();
        ShadowSmsManager.TextSmsParams before = lastSent();
        activity.findViewById(R.id.connectButton).performClick();
        assertEquals("Please enter phone number.", ShadowToast.getTextOfLatestToast());
        // The params are taken before the click because the shadow may still hold an earlier
        // test's SMS; assertSame proves nothing new was sent.
        assertSame(before, lastSent());

        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("9121234567");
        activity.findViewById(R.id.connectButton).performClick();
        // The entered number is stored on connect.
        assertEquals("9121234567", prefs().getString("savedPhoneNumberText", ""));
        // The country code is prefixed: 9121234567 goes to 989121234567.
        assertEquals("989121234567", lastSent().getDestinationAddress());
        assertEquals("serial", lastSms());
        // The loading indicator stays visible until the device answers.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingIndicator).getVisibility());
    }

    @Test
    public void connectWithoutSendPermissionAsksAndSendsOnceGranted() {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("9121234567");
        ShadowSmsManager.TextSmsParams before = lastSent();
        activity.findViewById(R.id.connectButton).performClick();
        // Without the permission, the click only requests SEND_SMS and sends nothing.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertSame(before, lastSent());

        // Granting under request code 1 lets the held-back send go ahead.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("serial", lastSms());
    }

    @Test
    public void incomingSmsFillsSerialAndVersion() {
        MainActivity activity = startWithSendSms();
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("9121234567");
        activity.findViewById(R.id.connectButton).performClick();

        // The pdus array and the format extra are what Telephony's getMessagesFromIntent reads;
        // 3gpp selects GSM decoding.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{HexFormat.of().parseHex(DEVICE_INFO_PDU)})
                .putExtra("format", "3gpp"));
        // Idling delivers the broadcast and every broadcast it triggers before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // The SN value gets the ARAN prefix, and both values are also saved.
        assertEquals("ARAN123456", text(activity, R.id.serialNumberText));
        assertEquals("1.2", text(activity, R.id.versionText));
        assertEquals("ARAN123456", prefs().getString("savedSerialNumberText", ""));
        assertEquals("1.2", prefs().getString("savedVersionText", ""));
        assertTrue(activity.findViewById(R.id.getInfoButton).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingIndicator).getVisibility());
    }

    @Test
    public void getInfoAndLedButtonsSendBySms() {
        // With a phone number, serial and version preset, Get Info is enabled without a connect.
        prefs().edit().putString("savedPhoneNumberText", "9121234567").putString("savedSerialNumberText", "ARAN123456")
                .putString("savedVersionText", "1.2").commit();
        MainActivity activity = startWithSendSms();
        activity.findViewById(R.id.getInfoButton).performClick();
        assertEquals("node_count", lastSms());

        // Sensor 1 is on and sensor 2 is off.
        reply("coun:\n1:1:24\n2:0:0");
        LinearLayout first = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.container)).getChildAt(0);
        Button onOff = (Button) first.getChildAt(1);
        onOff.performClick();
        // Sensor 1 is on, so its button asks for ledoff:1 and shows the progress view.
        assertEquals("ledoff:1", lastSms());
        assertEquals(View.VISIBLE, first.getChildAt(2).getVisibility());
        // A second press while the answer is pending only shows a toast; the last SMS stays
        // ledoff:1.
        onOff.performClick();
        assertEquals("Please wait!", ShadowToast.getTextOfLatestToast());
        assertEquals("ledoff:1", lastSms());

        LinearLayout second = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.container)).getChildAt(1);
        // Sensor 2 is off, so it asks for ledon:2, and sensor 1's pending command does not block
        // it.
        second.getChildAt(1).performClick();
        assertEquals("ledon:2", lastSms());
    }
}
