package com.lanlerel.notification;

import android.content.Intent;
import android.os.Bundle;

/**
 * Used for handling Google Push notifications. 
 */
public class GooglePushNotificationService extends NotificationServiceBase {

    public GooglePushNotificationService(String iSenderId, int iIconResource, int iLollipopIconResource) {
        super(iIconResource, iLollipopIconResource);
        // m_SenderId is static, so each construction overwrites the sender id that getSenderId
        // returns everywhere.
        m_SenderId = iSenderId;
    }

    public GooglePushNotificationService(String iSenderId, int iIconResource, int iLollipopIconResource, int iLollipopIconColor) {
        super(iIconResource, iLollipopIconResource, iLollipopIconColor);
        m_SenderId = iSenderId;
    }

    // Service name.
    @Override
    public String getServiceName() {
        return "PushNotificationService";
    }

    // When we're first started we need to kick off push registration.
    @Override
    public void onCreate(Bundle iSavedInstanceState) {
        super.onCreate(iSavedInstanceState);

        // Registration runs in its own service, apart from the activity.
        Intent intent = new Intent(m_Activity, GcmRegistrationService.class);
        m_Activity.startService(intent);
    }

    // Get the Sender ID.
    public static String getSenderId() {
        // Static so it can be read without an instance; null until a constructor has run.
        return m_SenderId;
    }

    // The SenderId we're using for registration.
    private static String m_SenderId;
}
