/*
 * Runs the main screen of a controller app that talks to a remote device either by SMS or over
 * MQTT, chosen with a radio group and remembered in SharedPreferences. Commands such as "serial",
 * "node_count" and "ledon:N"/"ledoff:N" go out through sendSMS or publishMessage, and MQTT
 * commands use the device serial as the topic. Replies come back as broadcasts: SMS text through
 * localReceiver and MQTT JSON through mqttMessageReceiver. Both feed the same parsing, which fills
 * the serial and version fields, rebuilds one row per sensor and updates LED buttons. Temperatures
 * of active sensors are also added to one line chart per sensor. MQTT calls only work between
 * onServiceConnected and onStop.
 */
package com.example.aranapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MqttHelper.MQTTListener so incoming MQTT text can also be pushed straight into
 * onMessageReceived, which moves the work to the UI thread.
 */
public class MainActivity extends AppCompatActivity implements MqttHelper.MQTTListener {

    private LinearLayout mainContent;
    private TextView aranText;

    /**
     * Holds one horizontal row per sensor; a row's position plus one is the sensor number used in
     * LED commands and in LED replies.
     */
    private LinearLayout container;
    /**
     * Command strings are sent unchanged as SMS bodies or as MQTT payloads; the LED commands get
     * the row number appended, e.g. "ledon:3".
     */
    private static final String SMS_CMD_LED_ON = "ledon:";
    private static final String SMS_CMD_LED_OFF = "ledoff:";
    private static final String SMS_CMD_SENSOR_INFO = "node_count";
    private static final String SMS_CMD_DEVICE_INFO = "serial";

    private RadioGroup radioGroup;
    private RadioButton radioSMS, radioMQTT;
    /**
     * Field default only; onCreate replaces it with the saved choice before any button can use it.
     */
    private ConnectionType selectedConnectionType = ConnectionType.MQTT;

    private Button getInfoButton;
    private EditText phoneNumberEditText;
    /**
     * Request codes let onRequestPermissionsResult tell which action to resume: codes 1 and 3
     * resend the device-info or sensor-info command, 2 only reports denial, and 100 starts the
     * update check.
     */
    private static final int PERMISSION_SEND_REQUEST_CODE = 1;
    private static final int PERMISSION_RECEIVE_REQUEST_CODE = 2;
    private static final int PERMISSION_SEND_SENSOR_INFO_REQUEST_CODE = 3;
    private static final int PERMISSION_EXTERNAL_STORAGE_REQUEST_CODE = 100;
    private Button connectButton;
    private EditText serialNumberText;
    private EditText versionText;
    private Button checkUpdateButton;
    private LinearLayout chartContainer;
    private ProgressBar loadingIndicator;
    private ProgressBar startupLoading;
    private TextView noDataMessage;
    private TextView noChartsMessage;
    /**
     * Set by serviceConnection and usable only while isBound is true; both MQTT helper methods
     * check isBound before touching it.
     */
    private MqttHelperService mqttService;
    private boolean isBound = false;
    private AppUpdater appUpdater;
    /**
     * Per-sensor chart state keyed by "#" plus the sensor id: x-axis time labels, plotted points
     * and the chart view. The label list is never trimmed, so its size keeps serving as the next
     * point's x value.
     */
    private HashMap<String, ArrayList<String>> sensorLabels = new HashMap<>();
    private HashMap<String, ArrayList<Entry>> sensorDataMap = new HashMap<>();
    private HashMap<String, LineChart> sensorCharts = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        startupLoading = findViewById(R.id.startupLoading);
        mainContent = findViewById(R.id.mainContent);

        aranText = findViewById(R.id.aranText);
        phoneNumberEditText = findViewById(R.id.phoneNumber);
        connectButton = findViewById(R.id.connectButton);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        serialNumberText = findViewById(R.id.serialNumberText);
        versionText = findViewById(R.id.versionText);
        checkUpdateButton = findViewById(R.id.check_update_button);

        radioGroup = findViewById(R.id.connectionTypeGroup);
        radioSMS = findViewById(R.id.radioSMS);
        radioMQTT = findViewById(R.id.radioMQTT);

        getInfoButton = findViewById(R.id.getInfoButton);
        noDataMessage = findViewById(R.id.noDataMessage);
        container = findViewById(R.id.container);

        noChartsMessage = findViewById(R.id.noChartsMessage); // TextView for "No Charts" message
        chartContainer = findViewById(R.id.chartContainer); // Container for the sensor charts


        aranText.setText("ARAN");

        // Restores the phone number, serial and version saved by earlier runs; an empty string
        // means nothing was stored, and the layout's text is kept.
        SharedPreferences sharedPreferences = getSharedPreferences("AranAppPrefs", MODE_PRIVATE);
        String savedPhoneNumberText = sharedPreferences.getString("savedPhoneNumberText", "");
        if (!savedPhoneNumberText.isEmpty()) {
            phoneNumberEditText.setText(savedPhoneNumberText);
        }

        String savedSerialNumberText = sharedPreferences.getString("savedSerialNumberText", "");
        if (!savedSerialNumberText.isEmpty()) {
            serialNumberText.setText(savedSerialNumberText);
        }

        String savedVersionText = sharedPreferences.getString("savedVersionText", "");
        if (!savedVersionText.isEmpty()) {
            versionText.setText(savedVersionText);
        }

        // Serial and version are display-only; in this class they change only through
        // showDeviceInfo when a device reply is parsed.
        serialNumberText.setEnabled(false);
        versionText.setEnabled(false);

        // Sensor queries over MQTT need the serial as their topic, so the button is enabled here
        // only when both values were restored; otherwise it keeps the layout's state until a
        // device reply arrives.
        if (!serialNumberText.getText().toString().isEmpty() && !versionText.getText().toString().isEmpty()){
            getInfoButton.setEnabled(true);
        }

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check SEND SMS permission
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.SEND_SMS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request SEND SMS permission
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.SEND_SMS},
                            PERMISSION_SEND_REQUEST_CODE);
                } else {
                    // Saves the number before sending so the next launch refills it; the spinner
                    // stays up until a reply holding both "SN:" and "Version:" hides it.
                    if (!phoneNumberEditText.getText().toString().isEmpty()) {
                        SharedPreferences sharedPreferences = getSharedPreferences("AranAppPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("savedPhoneNumberText", phoneNumberEditText.getText().toString());
                        editor.apply();
                        sendSMS(SMS_CMD_DEVICE_INFO);
                        loadingIndicator.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(getApplicationContext(), "Please enter phone number.", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // Initialize selectedConnectionType from SharedPreferences
        String savedConnectionType = sharedPreferences.getString("selectedConnectionType", ConnectionType.SMS.name());
        // The default passed in is the SMS name, so a first launch selects SMS; values written by
        // the radio listener below are enum names that valueOf maps back to constants.
        if (savedConnectionType.isEmpty()) {
            selectedConnectionType = ConnectionType.MQTT;
        } else {
            selectedConnectionType = ConnectionType.valueOf(savedConnectionType);
        }

        // Initialize RadioButtons based on selectedConnectionType
        if (selectedConnectionType == ConnectionType.SMS) {
            // The check is set before the listener is attached, so restoring it does not write the
            // preference back.
            radioSMS.setChecked(true);
        } else if (selectedConnectionType == ConnectionType.MQTT) {
            radioMQTT.setChecked(true);
        }

        // Set listener to monitor RadioButton selection changes
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioSMS) {
                    selectedConnectionType = ConnectionType.SMS;
                } else if (checkedId == R.id.radioMQTT) {
                    selectedConnectionType = ConnectionType.MQTT;
                }

                // Save the selected connection type in SharedPreferences
                SharedPreferences sharedPreferences = getSharedPreferences("AranAppPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("selectedConnectionType", selectedConnectionType.name());
                editor.apply();

                // Log the selected connection type for debugging
                Log.d("Selected", "Connection Type: " + selectedConnectionType);
            }
        });

        getInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MQTT sends node_count on the serial topic. SMS first needs SEND_SMS; if that has
                // to be requested, the result handler sends the command once it is granted.
                switch (selectedConnectionType) {
                    case MQTT:
                        publishMessage(serialNumberText.getText().toString(), SMS_CMD_SENSOR_INFO);
                        break;
                    case SMS:
                        // Check SEND SMS permission
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.SEND_SMS)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Request SEND SMS permission
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.SEND_SMS},
                                    PERMISSION_SEND_SENSOR_INFO_REQUEST_CODE);
                        } else {
                            sendSMS(SMS_CMD_SENSOR_INFO);
                        }
                        break;
                }
            }
        });

        // Check for RECEIVE SMS permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // Request RECEIVE SMS permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECEIVE_SMS},
                    PERMISSION_RECEIVE_REQUEST_CODE);
        }

        // Register the receiver
        registerReceiver(localReceiver, smsFilter, Context.RECEIVER_NOT_EXPORTED);

        // Initialize AppUpdater
        appUpdater = new AppUpdater(this);

        // Check for storage permission
        if (!hasStoragePermissions()) {
            // When permission is missing, the update check is deferred to
            // onRequestPermissionsResult, which runs it on grant.
            requestStoragePermissions();
        } else {
            // Only check for updates if permission is granted
            appUpdater.checkForUpdate(); // Check for updates when the app starts
        }

        // Each press builds its own AppUpdater and starts a check.
        checkUpdateButton.setOnClickListener(view -> {
            AppUpdater updateManager = new AppUpdater(this);
            updateManager.checkForUpdate(); // Trigger the check when the button is clicked
        });
    }

    /**
     * Action for SMS replies. Field initializers run before onCreate, so this filter and
     * localReceiver exist when onCreate registers them. The receiver stays registered until
     * onDestroy and, being not exported, only hears broadcasts from this app.
     */
    IntentFilter smsFilter = new IntentFilter("SMS_RECEIVED_ACTION");
    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The SMS body arrives in the "message" extra; the three checks below are independent,
            // so one text can trigger more than one handler.
            String message = intent.getStringExtra("message");
            // Dispatch the received SMS text to the matching handler
            if (message.contains("SN:") && message.contains("Version:")) { //info
                showDeviceInfo(message);
                loadingIndicator.setVisibility(View.GONE);
            }

            // Any text containing "led" goes to changeLedState, which then reads a row number
            // after the first colon.
            if (message.contains("led")) { //led status
                changeLedState(message);
            }

            if (message.contains("coun:")) { //sensors info
                showSensorInfo(message);
            }
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the service
        Intent intent = new Intent(this, MqttHelperService.class);
        // BIND_AUTO_CREATE creates the service if needed; isBound only turns true later, in
        // onServiceConnected.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service if bound
        if (isBound) {
            // Clearing isBound here makes publishMessage and subscribeToNewTopic do nothing after
            // unbinding.
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * Action for MQTT broadcasts; the receiver is registered in onResume and unregistered in
     * onPause, so messages arriving while the screen is not resumed are not handled here.
     */
    IntentFilter mqttFilter = new IntentFilter("com.example.aranapp.MQTT_MESSAGE");

    @Override
    protected void onResume() {
        super.onResume();
        // Register the BroadcastReceiver to listen for MQTT messages
        registerReceiver(mqttMessageReceiver, mqttFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the MQTT message receiver
        unregisterReceiver(mqttMessageReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister the SMS reply receiver registered in onCreate
        unregisterReceiver(localReceiver);
    }

    // Define BroadcastReceiver to capture incoming messages
    private BroadcastReceiver mqttMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String topic = intent.getStringExtra("topic");
            String message = intent.getStringExtra("message");

            // Stays empty if the payload is not JSON or lacks an "sms" string; updateUI then
            // matches none of its keywords and changes nothing.
            String msg = "";

            // Extract the SMS-formatted payload from the JSON message
            try {
                // The payload is expected as JSON like {"sms":"led on OK:2"}. The sms string uses
                // the same text format as the SMS replies, so both paths share updateUI.
                JSONObject parsed_message = new JSONObject(message);
                msg = parsed_message.getString("sms");
            } catch (JSONException e) {
                Log.e("MAINACTIVITY", "Error on mqttMessageReceiver: " + e.getMessage());
                e.printStackTrace();
            }

            // Goes through onMessageReceived so the UI work runs on the main thread.
            onMessageReceived(msg);
        }
    };

    // Service connection to bind with MqttHelperService
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MqttHelperService.LocalBinder binder = (MqttHelperService.LocalBinder) service;
            mqttService = binder.getService();
            // isBound is set before the calls below because both helpers do nothing while it is
            // false.
            isBound = true;
            // Now you can interact with the service
            publishMessage("ARAN/Temp/Controller", "Hello from Android!");

            // Subscribes to the restored serial as a topic on every bind; without a saved serial,
            // the subscription happens later in showDeviceInfo.
            if (!serialNumberText.getText().toString().isEmpty()) {
                subscribeToNewTopic(serialNumberText.getText().toString()); // Subscribe to the serial number topic
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost; clearing both fields turns later
            // MQTT calls into no-ops until a new bind.
            mqttService = null;
            isBound = false;
        }
    };

    // Call this method when you want to subscribe to a new topic
    public void subscribeToNewTopic(String topic) {
        // Drops the request when not bound, e.g. before onServiceConnected or after onStop.
        if (isBound) {
            mqttService.subscribeTopic(topic);
        }
    }

    // Call this method to publish a message
    public void publishMessage(String topic, String message) {
        // Same guard as subscribeToNewTopic; the message is lost rather than queued while unbound.
        if (isBound) {
            mqttService.publishMessage(topic, message);
        }
    }

    /**
     * Needs SEND_SMS to be granted already, so every caller checks or requests it first.
     */
    private void sendSMS(String message) {
        String pn = phoneNumberEditText.getText().toString();
        // The typed number is prefixed with the digits 98 before sending, while the empty check
        // uses the unprefixed text pn; "12345" is sent to "9812345".
        String phoneNumber = "98" + phoneNumberEditText.getText().toString();

        // Validate input before sending SMS
        if (!pn.isEmpty() && !message.isEmpty()) {
            SmsManager smsManager = SmsManager.getDefault();
            // No sent or delivery intents are passed, so the toast only means the message was
            // handed to the platform, not that it arrived.
            smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            Toast.makeText(this, "Message Sent!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Please enter phone number.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends one sensor row to container with its children in a fixed order: label, on/off
     * button, progress bar, temperature. changeLedState finds the on/off button and the progress
     * bar by child index 1 and 2, so this order must stay in step with it.
     */
    private void addNewRow(int btnId, boolean onoff, int temp){

        // Create a new horizontal LinearLayout for the row
        LinearLayout newRow = new LinearLayout(this);
        newRow.setOrientation(LinearLayout.HORIZONTAL);

        // Create and configure new UI elements
        Button button = new Button(this);
        button.setText("Sensor " + btnId);

        Button btnOnOff = new Button(this);
        // Generated ids let changeLedState fetch these views with findViewById after locating them
        // in the row.
        btnOnOff.setId(View.generateViewId());
        btnOnOff.setTextColor(Color.WHITE);
        if (onoff) {
            btnOnOff.setText("ON");
            ColorStateList onColorState = ColorStateList.valueOf(Color.parseColor("#16A169")); // Green
            btnOnOff.setBackgroundTintList(onColorState);
        } else {
            btnOnOff.setText("OFF");
            ColorStateList offColorState = ColorStateList.valueOf(Color.RED);
            btnOnOff.setBackgroundTintList(offColorState);
        }

        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setId(View.generateViewId());
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);

        Button btnTemp = new Button(this);
        btnTemp.setTextSize(16);
        // The temperature is shown only for a sensor that is on; a sensor that is off shows
        // dashes.
        if (onoff) {
            btnTemp.setText(temp + " \u00B0C");
        }else {
            btnTemp.setText("---- \u00B0C");
        }

        newRow.addView(button);
        newRow.addView(btnOnOff);
        newRow.addView(progressBar);
        newRow.addView(btnTemp);

        container.addView(newRow);

        btnOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible progress bar means a command is still waiting for its reply, so
                // further presses are refused until changeLedState hides it.
                if (progressBar.getVisibility() == View.GONE){
                    Button clickedButton = (Button) v; // Cast the view to a Button
                    String buttonText = clickedButton.getText().toString(); // Get the button label
                    // The button sends the opposite of its current label: ON sends ledoff, OFF
                    // sends ledon. The label itself only changes when the reply arrives.
                    if (buttonText.equals("ON")) {
                        switch (selectedConnectionType) {
                            case MQTT:
                                // The row number is computed at click time from the row's current
                                // position; the third row sends "ledoff:3".
                                publishMessage(serialNumberText.getText().toString(), SMS_CMD_LED_OFF + String.valueOf(container.indexOfChild(newRow)+1));
                                break;
                            case SMS:
                                sendSMS(SMS_CMD_LED_OFF + String.valueOf(container.indexOfChild(newRow)+1));
                                break;
                        }
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (buttonText.equals("OFF")){
                        switch (selectedConnectionType) {
                            case MQTT:
                                publishMessage(serialNumberText.getText().toString(), SMS_CMD_LED_ON + String.valueOf(container.indexOfChild(newRow)+1));
                                break;
                            case SMS:
                                sendSMS(SMS_CMD_LED_ON + String.valueOf(container.indexOfChild(newRow)+1));
                                break;
                        }
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please wait!", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Takes exactly six characters after "SN:" and three after "Version:", each only when the
     * message is long enough. For "SN:123456 Version:1.2", the serial becomes "ARAN123456" and the
     * version "1.2". Each part is saved and shown on its own, so one can update without the other.
     */
    private void showDeviceInfo(String message){
        int indexSN = message.indexOf("SN:");
        int keywordLengthSN = "SN:".length();
        int indexSNEnd = indexSN + keywordLengthSN + 6;

        // The end-index check keeps substring inside the message when it ends less than six
        // characters after "SN:".
        if (indexSN != -1 && indexSNEnd <= message.length()) {
            // Save the info in shared preferences
            SharedPreferences sharedPreferences = getSharedPreferences("AranAppPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("savedSerialNumberText", "ARAN" + message.substring(indexSN + keywordLengthSN, indexSNEnd));
            editor.apply();

            serialNumberText.setText("ARAN" + message.substring(indexSN + keywordLengthSN, indexSNEnd));
            getInfoButton.setEnabled(true);

            // The new serial is both the topic subscribed here and the topic that later MQTT
            // commands are published on.
            subscribeToNewTopic(serialNumberText.getText().toString()); // Subscribe to the serial number topic
        }

        int indexV = message.indexOf("Version:");
        int keywordLengthV = "Version:".length();
        int indexVEnd = indexV + keywordLengthV + 3;

        if (indexV != -1 && indexVEnd <= message.length()) {
            // Save the info in shared preferences
            SharedPreferences sharedPreferences = getSharedPreferences("AranAppPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("savedVersionText", message.substring(indexV + keywordLengthV, indexVEnd));
            editor.apply();

            versionText.setText(message.substring(indexV + keywordLengthV, indexVEnd));
            getInfoButton.setEnabled(true);
        }

    }

    /**
     * After "coun:\n", the reply has one line per sensor in the form id:state:temp. Newlines
     * become colons and a final colon is appended, so "coun:\n1:1:25\n2:0:0" becomes
     * "1:1:25:2:0:0:". That string is consumed one token at a time, three tokens per row.
     */
    private void showSensorInfo(String input) {
        int counter = 0;
        int id = 0;
        boolean state = false;
        int temp = 0;

        String message = input;
        message = message.replace("coun:\n","").replace("\n", ":");
        message += ":";
        // Clearing first makes the rows mirror only the latest reply, which also discards any LED
        // progress bars still showing.
        container.removeAllViews();

        while (message.contains(":")){
            int start = 0;
            int end = message.indexOf(":");
            // counter picks the field: 0 is the id, 1 the state, 2 the temperature. A bad id or
            // temperature stops parsing and keeps the rows already added.
            switch (counter){
                case 0:
                    try {
                        id = Integer.parseInt(message.substring(start, end));
                    } catch (NumberFormatException e) {
                        Log.e("MAINACTIVITY", "Invalid sensor id: " + e.getMessage());
                        return;
                    }
                    break;
                case 1:
                    // Only the exact token "0" means off; any other text counts as on and hides
                    // the no-data message.
                    if (message.substring(start, end).equals("0")) {
                        state = false;
                    }else {
                        state = true;
                        noDataMessage.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    try {
                        temp = Integer.parseInt(message.substring(start, end));
                    } catch (NumberFormatException e) {
                        Log.e("MAINACTIVITY", "Invalid sensor temperature: " + e.getMessage());
                        return;
                    }
                    break;

            }

            counter++;

            // After the third token the row is added. The example above gives (1, on, 25) then (2,
            // off, 0), and only the first feeds chart "#1".
            if (counter == 3){
                counter = 0;
                addNewRow(id, state, temp);

                if (state) {
                    noChartsMessage.setVisibility(View.GONE);
                    handleNewSensorData("#"+ Integer.toString(id), Integer.toString(temp));
                }
            }

            // Drops the consumed token and its colon; after the trailing colon is consumed the
            // string is empty and the loop ends.
            message = message.substring(end + 1, message.length());
        }
    }

    // Update a row's on/off button from the device's LED reply
    private void changeLedState(String message){

        // Everything after the first colon, minus newlines, must be the row number; for "led on
        // OK:2\n" that is 2, the second row.
        int indexStr = message.indexOf(":");

        int row_index;
        try {
            row_index = Integer.parseInt(message.substring(indexStr + 1,message.length()).replace("\n",""));
        } catch (NumberFormatException e) {
            Log.e("MAINACTIVITY", "Invalid led status message: " + e.getMessage());
            return;
        }

        // Rows are numbered from 1, as in the commands sent by addNewRow, so valid values run from
        // 1 to the current row count.
        if (row_index < 1 || row_index > container.getChildCount()) {
            Log.e("MAINACTIVITY", "Led status for unknown row: " + row_index);
            return;
        }

        LinearLayout row = (LinearLayout) container.getChildAt(row_index - 1);
        // A row needs at least three children for the button and progress bar lookups below.
        if (row.getChildCount() < 3) {
            return;
        }
        int buttonId = row.getChildAt(1).getId();
        Button buttonToChange = findViewById(buttonId);

        int progressbarId = row.getChildAt(2).getId();
        ProgressBar pgbar = findViewById(progressbarId);

        // Text containing neither "led on OK" nor "led off OK" leaves the button and its progress
        // bar untouched.
        if (message.contains("led on OK")) {
            buttonToChange.setText("ON");
            ColorStateList onColorState = ColorStateList.valueOf(Color.parseColor("#16A169")); // Green
            buttonToChange.setBackgroundTintList(onColorState);
            if (pgbar.getVisibility() == View.VISIBLE){
                pgbar.setVisibility(View.GONE);
            }

        } else if (message.contains("led off OK")) {
            buttonToChange.setText("OFF");
            ColorStateList offColorState = ColorStateList.valueOf(Color.RED);
            buttonToChange.setBackgroundTintList(offColorState);
            if (pgbar.getVisibility() == View.VISIBLE){
                pgbar.setVisibility(View.GONE);
            }
        }
    }

    // Function to interpolate between cold and hot colors based on temperature
    private int interpolateColor(float temperature) {
        int coldColor = Color.rgb(0, 0, 255); // Blue
        int hotColor = Color.rgb(255, 0, 0); // Red
        float minTemp = 0;
        float maxTemp = 100;

        // Blends blue into red linearly over 0 to 100 degrees, channel by channel. For 25 the
        // fraction is 0.25, giving red 63, green 0 and blue 192; alpha stays 255 because both end
        // colors are opaque. Values outside 0 to 100 push channels beyond 0..255.
        float fraction = (temperature - minTemp) / (maxTemp - minTemp);

        int startA = (coldColor >> 24) & 0xff;
        int startR = (coldColor >> 16) & 0xff;
        int startG = (coldColor >> 8) & 0xff;
        int startB = coldColor & 0xff;

        int endA = (hotColor >> 24) & 0xff;
        int endR = (hotColor >> 16) & 0xff;
        int endG = (hotColor >> 8) & 0xff;
        int endB = hotColor & 0xff;

        // Each channel is truncated toward zero and then shifted back into its byte position.
        return (((int) ((endA - startA) * fraction) + startA) << 24) |
                (((int) ((endR - startR) * fraction) + startR) << 16) |
                (((int) ((endG - startG) * fraction) + startG) << 8) |
                ((int) ((endB - startB) * fraction) + startB);
    }

    /**
     * Same dispatch as localReceiver, used for MQTT text; the checks are independent, so one
     * message may reach several handlers.
     */
    private void updateUI(String message) {
        if (message.contains("SN:") && message.contains("Version:")) {
            showDeviceInfo(message);
            loadingIndicator.setVisibility(View.GONE);
        }

        if (message.contains("led")) { //led status
            changeLedState(message);
        }

        if (message.contains("coun:")) { //sensors info
            showSensorInfo(message);
        }
    }

    /**
     * Stored in preferences by name(), so onCreate's valueOf depends on the constant names staying
     * as they are.
     */
    private enum ConnectionType {
        MQTT,
        SMS
    }

    // Implement the onMessageReceived method from the MQTTListener interface
    @Override
    public void onMessageReceived(final String message) {
        // MQTT callbacks may arrive off the main thread, and views must be touched on it, so
        // updateUI is posted with runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Update your UI with the received message
                updateUI(message);
            }
        });
    }


    private String getFormattedTime() {
        // hh is the 12-hour clock with no AM/PM marker, so 13:05:09 and 01:05:09 both show as
        // "01:05:09".
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss", Locale.getDefault()); // Only hours:minutes:seconds
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Adds one point for a sensor key like "#1" and creates its chart on first use. The x value is
     * the label count before adding, so it indexes the matching time label. Past 100 points the
     * oldest is dropped while x keeps rising: the 101st point has x 100, and the list then covers
     * x 1 to 100.
     */
    private void handleNewSensorData(String topic, String newData) {
        String timeFormatted = getFormattedTime(); // Get the time in hh:mm:ss format
        // newData is an integer already parsed in showSensorInfo, so it parses as a float.
        float value = Float.parseFloat(newData);

        if (!sensorCharts.containsKey(topic)) {
            createNewChartForSensor(topic);
        }

        ArrayList<Entry> sensorData = sensorDataMap.get(topic);
        // createNewChartForSensor already stores an empty list for a new key; the label list,
        // though, is created lazily here.
        if (sensorData == null) {
            sensorData = new ArrayList<>();
            sensorDataMap.put(topic, sensorData);
        }

        ArrayList<String> xLabels = sensorLabels.get(topic);
        if (xLabels == null) {
            xLabels = new ArrayList<>();
            sensorLabels.put(topic, xLabels);
        }

        sensorData.add(new Entry(xLabels.size(), value));
        xLabels.add(timeFormatted);

        if (sensorData.size() > 100) {
            sensorData.remove(0);
        }

        updateChart(topic, sensorData); // Update chart with new data
    }

    /**
     * Chart height is fixed at 500 pixels, and charts are appended in the order sensors first
     * appear; nothing in this class removes them.
     */
    private void createNewChartForSensor(String topic) {
        LineChart lineChart = new LineChart(this);
        lineChart.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 500));

        setupChart(lineChart);

        chartContainer.addView(lineChart);

        sensorDataMap.put(topic, new ArrayList<>());
        sensorCharts.put(topic, lineChart);
    }

    /**
     * The left axis is pinned to 0..100, so temperatures outside that range fall off the plot;
     * granularity 1 keeps one label per point index.
     */
    private void setupChart(LineChart chart) {
        chart.setDrawGridBackground(false);
        chart.setTouchEnabled(true);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(true);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setLabelRotationAngle(-45f);

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setAxisMinimum(0f);
        yAxis.setAxisMaximum(100f);
        chart.getAxisRight().setEnabled(false);
    }

    /**
     * Rebuilds the data set from the whole list on every update, and the formatter maps x values
     * to time labels by index. At most five points are visible; with more than five, the view
     * moves to the last x minus 4, so a last x of 9 shows 5 through 9.
     */
    private void updateChart(String topic, ArrayList<Entry> sensorData) {
        LineChart chart = sensorCharts.get(topic);
        ArrayList<String> xLabels = sensorLabels.get(topic);

        LineDataSet dataSet = new LineDataSet(sensorData, "Sensor Data: " + topic);
        dataSet.setColor(getResources().getColor(android.R.color.holo_blue_dark));
        dataSet.setValueTextColor(getResources().getColor(android.R.color.black));
        dataSet.setValueTextSize(10f);

        LineData lineData = new LineData(dataSet);
        chart.setData(lineData);

        XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xLabels));
        chart.setVisibleXRangeMaximum(5);

        if (sensorDataMap.get(topic).size() > 5) {
            chart.moveViewToX(sensorData.get(sensorData.size() - 1).getX() - 4); // the newest five points
        }

        // notifyDataSetChanged recalculates bounds for the new data before invalidate redraws the
        // chart.
        chart.notifyDataSetChanged();
        chart.invalidate();
    }


    //check update
    private boolean hasStoragePermissions() {
        // Only WRITE_EXTERNAL_STORAGE is checked; the result decides whether onCreate starts the
        // update check right away.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_EXTERNAL_STORAGE_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Routes each request code to its follow-up. For the SMS codes, a grant sends the matching
        // command directly through sendSMS, without the phone-number save and spinner done by the
        // connect click path; a denial of any request shows a toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Send SMS permission
        if (requestCode == PERMISSION_SEND_REQUEST_CODE || requestCode == PERMISSION_SEND_SENSOR_INFO_REQUEST_CODE) {
            // Check if permission was granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendSMS(requestCode == PERMISSION_SEND_REQUEST_CODE ? SMS_CMD_DEVICE_INFO : SMS_CMD_SENSOR_INFO);
            } else {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }

        // Receive SMS permission
        if (requestCode == PERMISSION_RECEIVE_REQUEST_CODE) {
            // Check if permission was granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, do nothing for now.
            } else {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }

        //updater
        if (requestCode == PERMISSION_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                appUpdater.checkForUpdate();
            } else {
                Toast.makeText(this, "Permission denied. Update functionality won't work.", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
