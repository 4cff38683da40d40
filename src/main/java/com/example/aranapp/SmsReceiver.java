/*
 * Joins the bodies of all parts of an incoming SMS, in order, into one text and rebroadcasts it as
 * SMS_RECEIVED_ACTION with a message extra, limited to this app's package so only its own
 * receivers get it.
 */
package com.example.aranapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

// Hands the text of each incoming SMS to MainActivity as the broadcast SMS_RECEIVED_ACTION
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder text = new StringBuilder();
        for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            text.append(part.getMessageBody());
        }
        context.sendBroadcast(new Intent("SMS_RECEIVED_ACTION")
                .setPackage(context.getPackageName())
                .putExtra("message", text.toString()));
    }
}
