package com.lanlerel.notification;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Service used for receiving GCM messages.
 */
public class GcmMessageListenerService extends GcmListenerService {
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // These two keys have no default, so a missing key yields null here.
        String message = data.getString("notification_message");
        String messageId = data.getString("i");
        String disposable = data.getString("d", "");
        String title = data.getString("notification_title", "");
        String payload = data.getString("p", "");

        // Only the exact value "1" under key "d" marks a message disposable; a missing key or any
        // other value does not.
        NotificationServiceBase.onPushReceived(getApplicationContext(), messageId, title, message, payload, disposable.equals("1"));
    }
}
