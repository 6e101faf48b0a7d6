/*
 * On its alarm broadcast, reads the title and message extras and displays them, passing an empty
 * first argument to displayNotification; a missing extra arrives as null.
 */
package com.lanlerel.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the local notification that NotificationServiceBase.create scheduled.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationServiceBase.displayNotification(context, "", intent.getStringExtra("title"), intent.getStringExtra("message"));
    }
}
