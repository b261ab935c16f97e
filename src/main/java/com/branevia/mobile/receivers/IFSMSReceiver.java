/*
 * The single listener lives in a static field: attaching another replaces it, and until
 * detachListener runs, the receiver keeps a reference to it. With no listener attached, incoming
 * messages are ignored.
 */
package com.branevia.mobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hands each incoming SMS (sender and body) to the one listener attached, on the main thread,
 * so that the verification code view can fill in the code it carries.
 */
public class IFSMSReceiver extends BroadcastReceiver {

    public interface Listener {
        void onReceivedSMS(String sender, String body);
    }

    private static Listener listener;

    public static void attachListener(Listener l) {
        listener = l;
    }

    public static void detachListener() {
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) {
            return;
        }
        // A long message can arrive as several parts; each part reaches the listener as its own
        // call and is never joined with the others.
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            listener.onReceivedSMS(message.getDisplayOriginatingAddress(), message.getMessageBody());
        }
    }
}
