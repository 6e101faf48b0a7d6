/*
 * Registers the device for push messages through GoogleCloudMessaging, keeps the token, the
 * enabled flag and the app version in shared preferences, and feeds cached push messages to native
 * code. The constructor loads the stored values; when no token is valid for the current app
 * version, it starts a background task that registers, posts the token to a backend and saves it.
 * onResume reloads GcmCache and forwards only the entries past m_ProcessedNotificationCount, and
 * claimNotification keeps that count in step when an entry is removed. A message that started the
 * app is held by setPushPayload until IsGameStartedViaPushNotification reads it once.
 */
package com.lanlerel.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanlerel.ZenPinball.MainActivity;
import com.lanlerel.px.PXService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GcmService extends PXService
{
    private static final String TAG = "GCM";

    /**
     * Keys in the preferences file named by GetSimpleName; this class only reads
     * PROPERTY_BACKEND_URL and falls back to DEFAULT_BACKEND_URL when it is absent.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_ENABLED = "push_enabled";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_BACKEND_URL = "push_backend_url";
    private static final String DEFAULT_BACKEND_URL = "https://push.example/push_notification/register_token.php";

    /**
     * Static, so every instance shares it, and SetGameFocused can set it without an instance.
     */
    private static boolean mGameFocused = false;

    private MainActivity  mActivity;
    private GoogleCloudMessaging gcm;
    private String m_SenderId;
    private String m_RegId;
    private String m_AppName;
    private boolean m_NotificationsEnabled = false;

    /**
     * Number of cache entries already forwarded to native code; it is also the start index for the
     * next NotifyNative call.
     */
    private int m_ProcessedNotificationCount = 0;

    private String m_MessageId;
    private String m_MessageText;
    private String m_MessagePayload;

    private NotificationsService mNotificationsService;

    private boolean m_GameStartedViaPushNotification = false;


    public GcmService(MainActivity pActivity, String iSenderId)
    {
        mActivity = pActivity;
        m_SenderId = iSenderId;
        m_NotificationsEnabled = false;
        m_GameStartedViaPushNotification = false;

        // Without Play Services, gcm and m_RegId stay null and no registration is attempted.
        if (checkPlayServices())
        {
            gcm = GoogleCloudMessaging.getInstance(mActivity);
            getValues();

            // getValues clears the token when the app version has changed, so a new registration
            // runs then as well.
            if (m_RegId.isEmpty())
            {
                registerInBackground();
            }
            Log.i(TAG, "Push enabled: " + m_NotificationsEnabled);
            Log.i(TAG, "Push token: " + m_RegId);
        } else
        {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    @Override
    public String getServiceName()
    {
        return "PushNotificationService";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mNotificationsService = new NotificationsService(mActivity, 0, 0);
        mNotificationsService.onCreate( savedInstanceState );
    }

    @Override
    public void onResume() 
    {
        // While the app is in the foreground, the shared NotificationInstance flag is true;
        // onPause clears it.
        NotificationInstance.m_AppRunning = true;
        checkPlayServices();
        // Each resume forwards the cache entries added since the last check.
        checkPushPayload();
    }

    @Override
    public void onPause() 
    { 
        NotificationInstance.m_AppRunning = false;
    }
    
    public boolean IsGameFocused() 
    { 
    	return(mGameFocused);
    }
    
    public static void SetGameFocused(boolean iGameFocused) 
    {
        mGameFocused = iGameFocused;
    }

    private boolean checkPlayServices()
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        // On failure, an error dialog is shown when the user can fix the problem, and otherwise
        // the problem is only logged; either way the caller gets false.
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity,
                        9000).show();
            } else
            {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private void storeValues()
    {
        int lAppVersion = getAppVersion(mActivity);
        Log.i(TAG, "Saving m_RegId on app version " + lAppVersion);
        final SharedPreferences prefs = getGcmPreferences(mActivity);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(PROPERTY_REG_ID, m_RegId);
        editor.putBoolean(PROPERTY_ENABLED, m_NotificationsEnabled);
        editor.putInt(PROPERTY_APP_VERSION, lAppVersion);
        editor.commit();
    }

    private void getValues()
    {
        final SharedPreferences prefs = getGcmPreferences(mActivity);
        m_RegId = prefs.getString(PROPERTY_REG_ID, "");
        // Push defaults to enabled when nothing is stored, though the field is false until this
        // method runs.
        m_NotificationsEnabled = prefs.getBoolean(PROPERTY_ENABLED, true);
        // A missing version reads as MIN_VALUE, which does not match a normal versionCode, so a
        // first run counts as a version change and the token is cleared.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(mActivity);
        if (registeredVersion != currentVersion)
        {
            Log.i(TAG, "App version changed.");
            m_RegId = "";
        }
    }

    private void registerInBackground()
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                String msg = "";
                try
                {
                    if (gcm == null)
                    {
                        gcm = GoogleCloudMessaging.getInstance(mActivity);
                    }
                    // register blocks, which is why it runs in doInBackground. If register or the
                    // backend post throws, control jumps to the catch and storeValues is skipped;
                    // after a failed post, m_RegId still holds the new token in memory, but it is
                    // not saved.
                    m_RegId = gcm.register(m_SenderId);
                    msg = "Device registered, registration ID=" + m_RegId;
                    sendRegistrationIdToBackend();
                    storeValues();
                } catch (IOException ex)
                {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg)
            {
                Log.d(TAG, "Message: " + msg);
            }
        }.execute(null, null, null);
    }
    /**
     * Reads this package's versionCode; a failed lookup of its own package becomes an unchecked
     * RuntimeException.
     */
    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The preferences file name is fetched from the activity once and then cached in m_AppName.
     */
    private SharedPreferences getGcmPreferences(Context context)
    {
        if (m_AppName == null)
        {
            m_AppName = mActivity.GetSimpleName(context);
        }
        return mActivity.getSharedPreferences(m_AppName, Context.MODE_PRIVATE);
    }

    private void sendRegistrationIdToBackend() throws IOException
    {
        HttpClient lClient = new DefaultHttpClient();
        HttpPost lPost = new HttpPost(getGcmPreferences(mActivity).getString(PROPERTY_BACKEND_URL, DEFAULT_BACKEND_URL));
        try
        {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            // The form carries the device's ANDROID_ID, the package name, the token and a fixed
            // platform value, URL-encoded.
            nameValuePairs.add(new BasicNameValuePair("device", Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID)));
            nameValuePairs.add(new BasicNameValuePair("package", mActivity.getPackageName()));
            nameValuePairs.add(new BasicNameValuePair("token", m_RegId));
            nameValuePairs.add(new BasicNameValuePair("platform", "android"));
            lPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // The response is not examined; only an exception counts as a failure.
            lClient.execute(lPost);
        }
        catch (ClientProtocolException e)
        {
            Log.d(TAG, "Exception.");
            throw e;
        }
        catch (IOException e)
        {
            Log.d(TAG, "Exception 2.");
            throw e;
        }
        finally
        {
            // The connection manager is shut down on every path, whether the request succeeds or
            // throws.
            lClient.getConnectionManager().shutdown();
        }
    }

    public boolean isPushNotificationsEnabled()
    {
        return m_NotificationsEnabled;
    }

    /**
     * The flag is saved at once, together with the token and the app version; disabling also
     * cancels notifications through mNotificationsService, which exists only after onCreate has
     * run.
     */
    public void setPushNotificationsEnabled(boolean iEnabled)
    {
        m_NotificationsEnabled = iEnabled;
        storeValues();
        if (!iEnabled)
        {
            mNotificationsService.cancelNotifications();
        }
    }

    public String getToken()
    {
        return m_RegId;
    }

    public void setPushPayload(String iId, String iMessage, String iPayload)
    {
        m_MessageId = iId;
        m_MessageText = iMessage;
        m_MessagePayload = iPayload;
        m_GameStartedViaPushNotification = true;
    }

    /**
     * Returns the message id once, and then "" until setPushPayload is called again.
     */
    public String IsGameStartedViaPushNotification()
    {
        String lReturn = "";
        if (m_GameStartedViaPushNotification)
        {
            lReturn = m_MessageId;
            m_GameStartedViaPushNotification = false;
        }
        return lReturn;
    }

    public void checkPushPayload()
    {
        GcmCache.ReadMessages(mActivity);
        // For example, with a count of 3 and 5 cached entries, entries 3 and 4 are sent and the
        // count becomes 5.
        GcmCache.NotifyNative(mActivity, m_ProcessedNotificationCount);
        m_ProcessedNotificationCount = GcmCache.GetCacheSize();
    }

    public void claimNotification(String iId)
    {
        if( GcmCache.ClaimMessage(mActivity, iId) )
        {
            // Keeps the count in line with the list: with 5 entries forwarded, claiming one leaves
            // 4 entries and a count of 4.
            m_ProcessedNotificationCount--;
        }
    }
}
