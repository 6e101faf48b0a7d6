/*
 * Each test reaches the notification code through paths the system uses: activity start,
 * broadcasts, alarms and service starts. Static state in ShadowJniLib, GcmCache and
 * NotificationInstance carries across tests, so setUp resets it first. The helpers read back what
 * the system saw: the first notification in NotificationManager's list, the intent a tap on it
 * would send, the app's own SharedPreferences file and the engine calls ShadowJniLib recorded.
 */
package com.lanlerel.notification;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.lanlerel.ZenPinball.MainActivity;
import com.lanlerel.ZenPinball.ZPMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.PushBackend;
import engine.ShadowJniLib;

/**
 * Push and local notifications from the app as it starts: GCM registration, enable/disable, alarms,
 * pushes through NotificationInstance (engine, notification, gcmcache.dat) and GcmMessageListenerService.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        // These three hold static state that would otherwise pass from one test into the next.
        ShadowJniLib.reset();
        GcmCache.m_GcmCache.clear();
        NotificationInstance.m_AppRunning = false;
        // AsyncTasks run at once: a registration ends inside the activity's onCreate.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static ActivityController<ZPMainActivity> start(Intent intent)
    {
        // A null intent gives the activity Robolectric's default launch intent.
        return Robolectric.buildActivity(ZPMainActivity.class, intent).setup();
    }

    private static GcmService gcm(ActivityController<ZPMainActivity> c)
    {
        return (GcmService) c.get().getService("PushNotificationService");
    }

    private SharedPreferences prefs()
    {
        // The private-mode preferences file named by MainActivity.GetSimpleName, where the push
        // settings below are read.
        return app.getSharedPreferences(MainActivity.GetSimpleName(app), 0);
    }

    /** A GCM broadcast to NotificationInstance; answers the system notification shown, if any. */
    private Notification push(String id, String message, String payload, String d)
    {
        // Addressed to the app's package by category and package_name. i is the push id, p the
        // payload, and d decides delivery while the app runs, as the cached-push test shows.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("package_name", app.getPackageName()).putExtra("notification_title", "T")
                .putExtra("notification_message", message).putExtra("i", id).putExtra("p", payload).putExtra("d", d));
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    private Notification shown()
    {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the first notification in the list, or null when none is shown.
        return all.isEmpty() ? null : all.get(0);
    }

    private static String text(Notification n)
    {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Intent tap(Notification n)
    {
        // The intent saved in the notification's PendingIntent, the one a tap would send.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static boolean playServicesDialogShown()
    {
        // Recognised by the words Google Play services in the message of any dialog shown so far.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("Google Play services"))
                return true;
        return false;
    }

    @Test
    public void registersWhereGooglePlayServicesIsInstalled() throws Exception
    {
        // With the com.google.android.gms package installed, registration goes ahead; without it
        // the next test gets a dialog instead.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // The token post to push.example fails to resolve: the token is not stored, so the next
        // start registers again.
        GcmService gcm = gcm(start(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gcm.getToken().isEmpty());
        assertFalse(prefs().contains("registration_id"));
        assertFalse(playServicesDialogShown());

        try (PushBackend backend = new PushBackend())
        {
            // Points the app's backend setting at the local PushBackend, so this start's post
            // succeeds.
            prefs().edit().putString("push_backend_url", backend.url()).commit();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
            // The first start stored no registration_id, so this start registers and posts again.
            String token = gcm(start(null)).getToken();
            Map<String, String> posted = backend.registrations().get(0);
            assertEquals("a1b2c3d4", posted.get("device"));
            assertEquals(app.getPackageName(), posted.get("package"));
            assertEquals(token, posted.get("token"));
            assertEquals("android", posted.get("platform"));
            assertEquals(token, prefs().getString("registration_id", null));
            assertTrue(prefs().getBoolean("push_enabled", false));
            // appVersion holds the app's versionCode at registration.
            assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, prefs().getInt("appVersion", -1));
            // Exactly one post was made for this start.
            assertEquals(1, backend.registrations().size());
        }
    }

    @Test
    public void withoutGooglePlayServicesShowsDialogAndDoesNotRegister()
    {
        GcmService gcm = gcm(start(null));
        assertTrue(playServicesDialogShown());
        // The token stays null, not empty, when registration never started.
        assertNull(gcm.getToken());
        assertFalse(prefs().contains("registration_id"));
    }

    @Test
    public void localNotificationsFollowEnableAndDisable()
    {
        ActivityController<ZPMainActivity> c = start(null);
        GcmService gcm = gcm(c);
        // As GcmService.onCreate makes its own.
        NotificationsService ns = new NotificationsService(c.get(), 0, 0);
        ns.onCreate(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Push notifications are not yet enabled, so nothing is scheduled.
        ns.setNotification("T", "off", 60, false, 0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        gcm.setPushNotificationsEnabled(true);
        ns.setNotification("T", "once", 60, false, 0);
        ns.setNotification("T", "daily", 86400, true, 0);
        // Intervals are in milliseconds. A one-off gives 0, 86400 s gives 86,400,000, and 30 x
        // 86400 = 2,592,000 s gives 2,592,000,000.
        ns.setNotification("T", "monthly", 30 * 86400, true, 0);
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(Arrays.asList(0L, 86400000L, 2592000000L), Arrays.asList(set.get(0).interval, set.get(1).interval, set.get(2).interval));
        assertTrue(set.get(2).triggerAtTime > set.get(1).triggerAtTime);
        c.pause();
        alarms.fireAlarm(set.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("once", text(shown()));
        alarms.fireAlarm(set.get(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("daily", text(shown()));

        // Disabling cancels every scheduled alarm.
        gcm.setPushNotificationsEnabled(false);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The first notification in the list is still the daily one after this push.
        assertEquals("daily", text(push("9", "late", "p9", null)));
    }

    @Test
    public void tappedNotificationOpensStoreOrApp() throws Exception
    {
        ComponentName store = new ComponentName("com.android.vending", "Store");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        // A market VIEW handler is registered so the store link resolves to an activity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        // A payload of "s <package>" becomes a market details link for that package.
        assertEquals("market://details?id=com.other.game", tap(push("8", "New table", "s com.other.game", null)).getDataString());
        // Any other payload opens ZPMainActivity.
        Intent open = tap(push("7", "Play", "p7", null));
        assertEquals(ZPMainActivity.class.getName(), open.getComponent().getClassName());
        GcmService gcm = gcm(start(open));
        // The push id is answered once; the second call gives an empty string.
        assertEquals("7", gcm.IsGameStartedViaPushNotification());
        assertEquals("", gcm.IsGameStartedViaPushNotification());
    }

    @Test
    public void cachedPushesReachEngineOnResumeFromWhereItStopped() throws Exception
    {
        ActivityController<ZPMainActivity> c = start(null);
        GcmService gcm = gcm(c);
        // Running: d = "0" goes to the engine at once (and to the cache), another d to neither.
        assertNull(push("1", "Hi", "p1", "0"));
        assertNull(push("x", "Gone", "px", "1"));
        // With the activity paused, the next pushes are only cached.
        c.pause();
        push("2", "Two", "p2", null);
        push("3", "Three", "p3", null);
        c.resume();
        // Claiming removes push 2 from the cache, so the file below lacks it.
        gcm.claimNotification("2");
        c.pause();
        push("4", "Grüße aus Köln", "pay", null);
        File cache = new File(app.getFilesDir(), "gcmcache.dat");
        String lines = new String(Files.readAllBytes(cache.toPath()), UTF_8);
        // One UTF-8 line per cached push, as id;message;payload, in arrival order.
        assertEquals("1;Hi;p1\n3;Three;p3\n4;Grüße aus Köln;pay\n", lines);
        // Changed outside the app (in the last bytes of non-ASCII text): not read back.
        Files.write(cache.toPath(), lines.replace("pay", "pax").getBytes(UTF_8));
        c.resume();
        List<Object> engine = new ArrayList<>();
        for (ShadowJniLib.Call call : ShadowJniLib.calls("ProcessPushNotification"))
            engine.add(call.args[0]);
        // Push 1 reaches the engine once on arrival and again on the first resume, which also
        // sends 2 and 3. The second resume sends only 4, because the earlier entries were already
        // handed over.
        assertEquals(Arrays.asList("1;Hi;p1", "1;Hi;p1", "2;Two;p2", "3;Three;p3", "4;Grüße aus Köln;pay"), engine);
    }

    @Test
    public void gcmMessageIsCachedAndShownOnce()
    {
        // Created outside any activity, with NotificationInstance.m_AppRunning false from setUp.
        GcmMessageListenerService s = Robolectric.buildService(GcmMessageListenerService.class).create().get();
        for (String message : new String[] {"First", "Again"})
            s.onStartCommand(new Intent().putExtra("from", "123").putExtra("i", "5").putExtra("notification_message", message).putExtra("p", "p5"), 0, 1);
        ArrayList<CacheEntry> cache = NotificationServiceBase.loadCacheInternal(app);
        assertEquals(1, cache.size());
        assertEquals("p5", cache.get(0).m_Payload);
        assertEquals("First", text(shown()));
        // The small icon names a drawable that exists in the app's resources.
        assertNotNull(app.getDrawable(shown().getSmallIcon().getResId()));
        // A later push's notification opens the app with its own id.
        s.onStartCommand(new Intent().putExtra("from", "123").putExtra("i", "6").putExtra("notification_message", "Next").putExtra("p", "p6"), 0, 2);
        assertEquals("6", tap(shown()).getStringExtra("pl_notif_id"));
    }
}
