/*
 * Schedules local notifications as AlarmManager broadcasts to NotificationInstance, cancels them,
 * and passes launch-intent extras to the push service. onCreate must run before setNotification or
 * cancelNotifications, because it sets m_AlarmManager. The "push_count" preference is shared
 * state: each alarm uses the count at scheduling time as its request code, and cancelNotifications
 * rebuilds codes 0 to count-1.
 */
package com.lanlerel.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.lanlerel.ZenPinball.MainActivity;
import com.lanlerel.px.PXService;

public class NotificationsService {
	private static final String				TAG				= "Notifications";
	
	MainActivity							mActivity;		
	AlarmManager 							m_AlarmManager;	
	int										m_ResourceIdLarge;
	int										m_ResourceIdSmall;

	/**
	 * Only stores the icon ids, which are copied into every scheduled intent. The alarm manager is
	 * assigned later, in onCreate.
	 */
	public NotificationsService(MainActivity pActivity, int notificationResourceIdLarge, int notificationResourceIdSmall) {
		mActivity = pActivity;
		m_ResourceIdLarge = notificationResourceIdLarge;
		m_ResourceIdSmall = notificationResourceIdSmall;
	}
	
	/**
	 * Does nothing when the "PushNotificationService" is absent or push is disabled. deltaSeconds
	 * is both the first delay and the repeat interval.
	 */
	public void setNotification(String title, String message, int deltaSeconds, boolean repeat, int badgeCount) {
		PXService service = this.mActivity.getService("PushNotificationService");
		
		if (service == null) {
			return;
		}
		
		final GcmService pushNotificationService = (GcmService) service;
		
		if (pushNotificationService.isPushNotificationsEnabled()) {
			final Intent intent = new Intent(this.mActivity, NotificationInstance.class);
						
			intent.putExtra("package_name", this.mActivity.getPackageName());
			intent.putExtra("notification_title", title);
			intent.putExtra("notification_message", message);
			intent.putExtra("notification_icon_large", m_ResourceIdLarge);
			intent.putExtra("notification_icon_small", m_ResourceIdSmall);
			
			final SharedPreferences sharedPreferences = this.mActivity.getSharedPreferences(MainActivity.GetSimpleName(mActivity), Context.MODE_PRIVATE);
			final SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
			int pushIndex = sharedPreferences.getInt("push_count", 0);
			// A distinct request code keeps earlier alarms from being overwritten. For example,
			// with a stored count of 3 this alarm uses code 3 and the stored count becomes 4.
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(this.mActivity, pushIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			pushIndex++;
			sharedPreferenceEditor.putInt("push_count",  pushIndex);
			sharedPreferenceEditor.apply();
						
			if (repeat) {
				Log.d(TAG, "Setting repeating alarm: " + title + ", " + message);
				// Multiplying by 1000L keeps the millisecond math in long. For example, 3600 fires
				// after 3,600,000 ms and then hourly.
				m_AlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + deltaSeconds * 1000L, deltaSeconds * 1000L, pendingIntent);
			} else {
				Log.d(TAG, "Setting one time alarm: " + title + ", " + message);
				m_AlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + deltaSeconds * 1000L, pendingIntent);
			}
		}
	}
	
	/**
	 * Zeroes the count before cancelling. The rebuilt intents match the scheduled ones because
	 * PendingIntent matching ignores extras and compares request code and component.
	 */
	public void cancelNotifications() {
		final SharedPreferences sharedPreferences = this.mActivity.getSharedPreferences(MainActivity.GetSimpleName(this.mActivity), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		
		int pushCount = sharedPreferences.getInt("push_count", 0);
				
		editor.putInt("push_count", 0);
		editor.apply();
				
		// For example, a count of 4 cancels request codes 0 through 3.
		for (int i = 0; i < pushCount; i++) {
			Intent intent = new Intent(this.mActivity, NotificationInstance.class);
			PendingIntent sender = PendingIntent.getBroadcast(this.mActivity, i, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			m_AlarmManager.cancel(sender);
		}
	}
	
	public void onCreate(final Bundle pSavedInstanceState) {
		m_AlarmManager = (AlarmManager) this.mActivity.getSystemService(Context.ALARM_SERVICE);
		
		// When the app was opened from a notification tap, this intent carries the extras that
		// NotificationInstance put on the launch intent.
		final Intent intent = this.mActivity.getIntent();
		final Bundle extras = intent.getExtras();
		
		if (extras != null) {
			final String message = extras.getString("notification_message");
			final String payload = extras.getString("p");
			final String id = extras.getString("i");
			
			// Null message, id or payload values are passed through unchanged.
			GcmService pushNotificationService = (GcmService) mActivity.getService("PushNotificationService");
			if (pushNotificationService != null) {
				pushNotificationService.setPushPayload(id, message, payload);
			}
		}
	}
}
