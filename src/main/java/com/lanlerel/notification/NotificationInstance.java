/*
 * Turns a notification broadcast into either an in-game message or a system notification.
 * processNotification reads the app's "push_enabled" preference and caches messages that are not
 * disposable. onReceive then branches on the static m_AppRunning flag. When it is set, the message
 * is handed to native code. Otherwise a notification is posted whose tap opens a store page or
 * relaunches the app with the payload.
 */
package com.lanlerel.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanlerel.ZenPinball.R;
import com.lanlerel.px.JniLib;

public class NotificationInstance extends BroadcastReceiver {
	/**
	 * onReceive only reads this flag. It picks between forwarding the message to native code and
	 * posting a system notification.
	 */
	public static boolean m_AppRunning = false;
	
	/**
	 * Returns true unless the preference says push is off, and a failed app lookup counts as
	 * enabled. A message is cached only when push is enabled, both "i" and "p" are present, and
	 * "d" is missing or exactly "0".
	 */
	public boolean processNotification(Context context, Intent intent) {
		ApplicationInfo appInfo = null;
		try {
			// On NameNotFoundException appInfo stays null, so the preference and the cache are
			// both skipped and enabled stays true.
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		
		boolean enabled = true;
		
		if (appInfo != null) {
			final String appName = (String) context.getPackageManager().getApplicationLabel(appInfo);
			// The preferences file is named after the app label, and a missing "push_enabled" key
			// reads as true.
			enabled = context.getSharedPreferences(appName, Context.MODE_PRIVATE).getBoolean("push_enabled", true);
		
			final Bundle extras = intent.getExtras();	
			final String message = extras.getString("notification_message");
			final String payload = extras.getString("p");
			final String id = extras.getString("i");
			final String disposable = extras.getString("d");
			
			if (enabled && id != null && payload != null) {
				if (disposable == null || disposable.equals("0")) {
					GcmCache.AddMessage(context, id, message, payload);
				}
			}
		}
		return enabled;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		// With push disabled the broadcast is dropped and nothing is shown or forwarded.
		if (!processNotification(context, intent)) {
			return;
		}
		
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
		// Show the notification.
		final Bundle extras = intent.getExtras();	
		final String title = extras.getString("notification_title");
		final String message = extras.getString("notification_message");
		String packageName = extras.getString("package_name");	
		final int resourceIdLarge = extras.getInt("notification_icon_large");
		final int resourceIdSmall = extras.getInt("notification_icon_small");
		String payload = extras.getString("p");
		String id = extras.getString("i");
		String disposable = extras.getString("d");
		
		// Missing extras become empty strings so the equals, isEmpty and concatenation calls below
		// work on them.
		if (payload == null)
			payload = "";
		if (disposable == null)
			disposable = "";
		if (id == null)
			id = "";
		
		Log.d("NotificationInstance", "Received: " + title + ", " + message + ", " + packageName);
		
		if (m_AppRunning) {
			GcmService.SetGameFocused(true);
			// A missing "d" became "" above, so here it is not forwarded. processNotification, by
			// contrast, caches when "d" is null.
			if (disposable.equals("0")) {
				// Fields are joined with ";". For example, id "7", message "Hi" and payload "s
				// pkg" give "7;Hi;s pkg".
				JniLib.ProcessPushNotification(id + ";" + message + ";" + payload);
			}
			Log.d("NotificationInstance", "Halted because app is running.");
		} else {
			GcmService.SetGameFocused(false);
			
			// A payload token "s" means the next token is the package to open in the store.
			boolean store = false;
			// The token after "s" replaces packageName. For example, payload "a s com.x.y b" opens
			// the store for com.x.y. A trailing "s" sets store but keeps the package name from the
			// extras.
			if (!payload.isEmpty()) {
				String[] parts = payload.split(" ");
				
				for (String part : parts) {
					if (store) {
						packageName = part;
						break;
					}
					
					if (part.equals("s")) {
						store = true;
						continue;
					}
				}
			}
			
			Intent intentMain;
			
			if (store) {
				try {
					// If no installed activity resolves the market link, the exception routes to
					// the web URL below.
					intentMain = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
					// Without a store app nothing handles the market link: open the web page instead.
					if (intentMain.resolveActivity(context.getPackageManager()) == null)
						throw new ActivityNotFoundException();
				} catch (android.content.ActivityNotFoundException e) {
					intentMain = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
				}
			} else {
				// The relaunch intent carries title, message, payload and id, which
				// NotificationsService.onCreate later reads back from the activity's intent.
				intentMain = context.getPackageManager().getLaunchIntentForPackage(packageName);
				intentMain.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intentMain.putExtra("notification_title", title);
				intentMain.putExtra("notification_message", message);
				intentMain.putExtra("p", payload);
				intentMain.putExtra("i", id);
			}
						
			// A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a
			// newer notification overwrites the extras of an older one.
			final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
			final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
			final Notification notification;
			
			int resourceLargeActual = 0;
			int resourceSmallActual = 0;
			
			// getInt returns 0 for a missing key, so 0 means "not supplied" and the bundled
			// drawable is used instead.
			if (resourceIdLarge != 0)
				resourceLargeActual = resourceIdLarge;
			else
				resourceLargeActual = R.drawable.notification_icon_large;
			
			if (resourceIdSmall !=0 )
				resourceSmallActual = resourceIdSmall;
			else
				resourceSmallActual = R.drawable.notification_icon_small;
			
			notificationBuilder.setContentTitle(title).setContentText(message).setContentIntent(resultPendingIntent).setSmallIcon(resourceSmallActual).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resourceLargeActual)).setWhen(System.currentTimeMillis()).setAutoCancel(true);
			notification = notificationBuilder.build();
			// The fixed id 1 makes each notification replace the previous one rather than stack.
			notificationManager.notify(1, notification);	
		}
	}
}
