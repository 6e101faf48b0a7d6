package com.lanlerel.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanlerel.ZenPinball.R;
import com.lanlerel.px.JniLib;
import com.lanlerel.px.PXService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/* 
 * Base class used for handling publishing of notifications. 
 */

public abstract class NotificationServiceBase extends PXService implements NotificationInterface {

	// Constructor
    public NotificationServiceBase(int iIconResource) {
        // The single-icon form uses the same icon on every API level; a color of -1 means no
        // accent color is set.
        m_IconResourceInfo = new IconResourceInfo(iIconResource, iIconResource, -1);
        m_CacheEntries = new ArrayList<CacheEntry>();
    }

    public NotificationServiceBase(int iIconResource, int iLollipopIconResource) {
        m_IconResourceInfo = new IconResourceInfo(iIconResource, iLollipopIconResource, -1);
        m_CacheEntries = new ArrayList<CacheEntry>();
    }

    public NotificationServiceBase(int iIconResource, int iLollipopIconResource, int iLollipopIconColor) {
        m_IconResourceInfo = new IconResourceInfo(iIconResource, iLollipopIconResource, iLollipopIconColor);
        m_CacheEntries = new ArrayList<CacheEntry>();
    }

    /// Our activity has been started.
    public void onCreate(Bundle iSavedInstanceState)
    {
         super.onCreate(iSavedInstanceState);

        // See if we were opened via a notification.
        Intent intent = m_Activity.getIntent();
        // m_StartedFromId stays null without an intent or extras, and is "" when the extras lack
        // the id key.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null)
                m_StartedFromId = extras.getString(NOTIF_BUNDLE_ID, "");
        }

        // The icons go to SharedPreferences because displayNotification is static and reads them
        // from a Context, not from this instance.
        saveIconResources(m_Activity, m_IconResourceInfo);
    }

    /// Our activity has been resumed.
    public void onResume()
    {
        super.onResume();

        // This flag is static; onPushReceived reads it to drop disposable messages and to skip the
        // system notification.
        m_IsInForeground = true;
    }

    /// Our activity has been paused.
    public void onPause() {
        super.onPause();
        m_IsInForeground = false;
    }

    /// Our activity has been destroyed.
    public void onDestroy(){
        // So when we return it will reregister for push and get the push token.
        m_PushToken = null;
        super.onDestroy();
    }

	// Set the callbacks used for notification purposes.
    public void setCallbacks(int iTokenCallbackId, int NotificationCallbackId)
    {
        // Paired with setPushToken: whichever of the two runs last delivers the token, so their
        // order does not matter.
        m_TokenCallbackId = iTokenCallbackId;
        m_NotificationCallbackId = NotificationCallbackId;

        // If we've got the token already, send it back.
        if (m_PushToken != null && m_TokenCallbackId != -1)
            JniLib.onRequestCompleted(m_TokenCallbackId, 0, m_PushToken);
    }

    /// Create a local notification.
	public void create(int iId, String iTitle, String iMessage, int iDelayInSeconds) {
        try {
            Intent notificationAlarmIntent = new Intent(m_Activity, NotificationAlarmReceiver.class);
            notificationAlarmIntent.putExtra("title", iTitle);
            notificationAlarmIntent.putExtra("message", iMessage);

            // iId is the request code, so creating again with the same id replaces the pending
            // alarm's extras, and cancel(iId) finds it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(m_Activity, iId, notificationAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // 1000L forces long arithmetic: 3600 s gives 3,600,000 ms, and an int product would
            // overflow above 2,147,483 s.
            long futureInMillis = System.currentTimeMillis() + (iDelayInSeconds * 1000L);
            AlarmManager alarmManager = (AlarmManager) m_Activity.getSystemService(Context.ALARM_SERVICE);

            // From API 19, set() may be delayed by the system, so setExact keeps the requested
            // time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
            else
                alarmManager.setExact( AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Failed to queue notification: " + ex);
        }
	}

	/// Cancel a specific local notification
    public void cancel(int iId) {
        try {
            AlarmManager alarmManager = (AlarmManager) m_Activity.getSystemService(Context.ALARM_SERVICE);
            Intent notificationIntent = new Intent(m_Activity, NotificationAlarmReceiver.class);
            // Extras do not count when intents are matched, so this matches the one from create
            // with the same iId.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(m_Activity, iId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
        catch (Exception ex){
            Log.d(TAG, "Cancel failed: " + ex);
        }
    }

    /// Cancel all local notifications.
    public void cancelAll() {
    }

	/// Set the badge number on the icon.
	public void setBadgeNumber(int iValue) {
		// Not supported on Android
	}
	
	/// Get know if we were started from a notification
	public String getStartedFromId() {
		return m_StartedFromId;
	}
	
	/// Load the current cache of notifications delievered to us.
	public ArrayList<CacheEntry> loadCache() {
        return loadCacheInternal(m_Activity);
	}
	
	/// Save the cache of notifications delievered to us.
    public void saveCache(ArrayList<CacheEntry> iEntries) {
        saveCacheInternal(m_Activity, iEntries);
    }

    /**
     * The file holds an int count, then an id and a payload per entry in modified UTF-8. With no
     * file the list is empty; on truncated data the entries read so far are returned.
     */
    public static ArrayList<CacheEntry> loadCacheInternal(Context iContext) {
        ArrayList<CacheEntry> ce = new ArrayList<CacheEntry>();

        try (FileInputStream fileStream = iContext.openFileInput(".pushCache")) {
            DataInputStream din = new DataInputStream(fileStream);

            int size = din.readInt();
            for (int i = 0; i < size; i++) {
                String id = din.readUTF();
                String payload = din.readUTF();
                ce.add(new CacheEntry(id, payload));
            }

            din.close();
            fileStream.close();

        } catch (Exception ex) {
            Log.d(TAG, "Failed to load cache: " + ex);
        }

        return ce;
    }

    /**
     * Each string must be non-null and encode to at most 65535 bytes, or writeUTF throws; the
     * exception is only logged.
     */
    public static void saveCacheInternal(Context iContext, ArrayList<CacheEntry> iEntries) {
        try (FileOutputStream fileStream = iContext.openFileOutput(".pushCache", Context.MODE_PRIVATE)) {
            DataOutputStream dout = new DataOutputStream(fileStream);

            dout.writeInt(iEntries.size());
            for (CacheEntry ent : iEntries) {
                dout.writeUTF(ent.m_Id);
                dout.writeUTF(ent.m_Payload);
            }

            dout.close();
            fileStream.close();

        } catch (Exception ex) {
            Log.d(TAG, "Failed to save cache: " + ex);
        }
    }
	//// Some utility functions
	
	public String getToken() {
		return m_PushToken;
	}
	
	// Called by the push receiver when a new registration token is available.
	public static void setPushToken(String iToken) {
		// Static so it can be called without an instance of this class.
		m_PushToken = iToken;

        // If we've got the token already, send it back.
        if (m_PushToken != null && m_TokenCallbackId != -1)
            JniLib.onRequestCompleted(m_TokenCallbackId, 0, m_PushToken);
	}
	
	/// Query if push notifications are enabled
	public boolean isPushNotificationsEnabled() {
		return m_PushEnabled;
	}
	
	/// Enable or disable push notifications.
	public void setPushNotificationsEnabled(boolean pEnabled) {
		m_PushEnabled = pEnabled;
	}
	
	/// Called by our receiver to handle incoming messages.
	public static void onPushReceived(Context iContext, String iId, String iTitle, String iMessage, String iPayload, boolean iDisposable) {
        // The enabled flag lives only in memory, so it is true again in a new process.
        if (!m_PushEnabled)
            return;

        // Disposable messages are dropped while the app is in the foreground, without being
        // cached.
        if (iDisposable && m_IsInForeground) {
            Log.d(TAG, "Message ignored, because it was disposable, and the app is running");
            return;
        }
		
		// Add the message to our cache. We'll query the cache when we're resumed.
        m_CacheEntries = loadCacheInternal(iContext);
        for (CacheEntry entry: m_CacheEntries)
        {
            if (entry.m_Id.equals(iId))
            {
                Log.d(TAG, "Message ignored, already has one in the cache with the same id");
                return;
            }
        }

        m_CacheEntries.add(new CacheEntry(iId, iPayload));
        saveCacheInternal(iContext, m_CacheEntries);

        // In the foreground, no system notification is shown; the game takes messages from the
        // cache through ProcessPushNotification.
        if (!m_IsInForeground)
            displayNotification(iContext,iId, iTitle, iMessage);
	}

    public static void displayNotification(Context iContext, String iId, String iTitle, String iMessage) {
        try
        {
            Context applicationContext = iContext.getApplicationContext();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext);

            // Tapping opens the app's launch activity with the message id under NOTIF_BUNDLE_ID,
            // which onCreate reads back.
            Intent launchIntent = applicationContext.getPackageManager().getLaunchIntentForPackage(applicationContext.getPackageName());
            launchIntent.putExtra(NOTIF_BUNDLE_ID, iId);
            PendingIntent intent = PendingIntent.getActivity(applicationContext, REQUEST_CODE_NOTIFICATION, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            IconResourceInfo resourceInfo = getIconResources(applicationContext);

            // iTitle must be non-null; an empty title falls back to the application label.
            if (iTitle.isEmpty()) {
                iTitle = applicationContext.getApplicationInfo().loadLabel(applicationContext.getPackageManager()).toString();
            }

            builder.setContentTitle(iTitle)
                    .setWhen(System.currentTimeMillis())
                    .setContentText(iMessage)
                    .setTicker(iTitle)
                    .setContentIntent(intent)
                    .setAutoCancel(true);

            // API 21 and later use the separate icon, and set the accent color only when it is not
            // -1.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
                builder.setSmallIcon(resourceInfo.m_IconResource);
            else {
                builder.setSmallIcon(resourceInfo.m_LollipopIconResource);
                if (resourceInfo.m_LollipopIconColor != -1)
                    builder.setColor(resourceInfo.m_LollipopIconColor);
            }

            NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes each new push replace the previous notification instead of
            // adding another.
            notificationManager.notify(0, builder.build());
            Log.d(TAG, "Notification displayed");
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Failed to show notification: " + ex);
        }
    }

	/// Check if there are more notifications in the cache
	public boolean HasMoreNotification() {
		// Reflects the list as last loaded or saved, not the file itself.
		return m_CacheEntries.size() > 0;
	}
	
	/// Process a push notification from the cache and
	/// send it to the game
	public void ProcessPushNotification() {
		
		// Load the cache.
		m_CacheEntries = loadCache();
		
		// Entries are handled oldest first, one per call. For id "42" and payload "x", the game
		// receives "42;Message;x".
		if (m_CacheEntries.size() > 0)
		{
			// Process the first entry.
			CacheEntry ce = m_CacheEntries.get(0);
			
			// Let the game know.
			JniLib.ProcessPushNotification(ce.m_Id + ";Message;" + ce.m_Payload);
		
			// Delete the message.
			m_CacheEntries.remove(0);
			saveCache(m_CacheEntries);
		}	
	}

    private static void saveIconResources(Context iContext, IconResourceInfo iIconResourceInfo) {
        SharedPreferences pref = iContext.getSharedPreferences("NotificationService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("IconResource", iIconResourceInfo.m_IconResource);
        editor.putInt("LollipopIconResource", iIconResourceInfo.m_LollipopIconResource);
        editor.putInt("LollipopIconColor", iIconResourceInfo.m_LollipopIconColor);
        editor.apply();
    }

    private static IconResourceInfo getIconResources(Context iContext) {
        SharedPreferences pref = iContext.getSharedPreferences("NotificationService", Context.MODE_PRIVATE);
        // Before onCreate has saved the icons, the app's small notification icon is used.
        int iconResource = pref.getInt("IconResource", R.drawable.notification_icon_small);
        int lollipopIconResource = pref.getInt("LollipopIconResource", R.drawable.notification_icon_small);
        int lollipopIconColor = pref.getInt("LollipopIconColor", -1);

        return new IconResourceInfo(iconResource, lollipopIconResource, lollipopIconColor);
    }

	/// Variables.
	
	// The token for this device.
	private static String m_PushToken;
	
	// Callback handlers
	private static int m_TokenCallbackId = -1;
	private static int m_NotificationCallbackId = -1;
	
	// Are we enabled?
	private static boolean m_PushEnabled = true;
	
	// Cache entries we're holding on to.
	private static ArrayList<CacheEntry> m_CacheEntries;
	
	// Did we run via a notification? We use this when starting up.
	private String m_StartedFromId;

    // Are we running in the foreground
    private static boolean m_IsInForeground;

    // Info fro icon resource.
    private IconResourceInfo m_IconResourceInfo;

    // Extra key holding the id of the notification that launched the app.
    private static final String NOTIF_BUNDLE_ID = "pl_notif_id";

    /* Internal classes */
    static class IconResourceInfo {
        public IconResourceInfo(int iIconResource, int iLollipopIconResource, int iLollipopIconColor) {
            m_IconResource = iIconResource;
            m_LollipopIconResource = iLollipopIconResource;
            m_LollipopIconColor = iLollipopIconColor;
        }

        public int m_IconResource;
        public int m_LollipopIconResource;
        public int m_LollipopIconColor;
    }

    // Our logcat tags to be used.
    protected static final String TAG = "NotificationService";

    // Request code for notifications, generated.
    private static final int REQUEST_CODE_NOTIFICATION = RequestCodeGenerator.getId();
}
