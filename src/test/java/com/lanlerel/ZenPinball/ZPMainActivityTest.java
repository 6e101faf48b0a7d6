/*
 * Checks how ZPMainActivity wires its services and interfaces. Each must be found by name and hold
 * the activity in m_Activity. Lifecycle steps and activity results must reach services before
 * interfaces. The EULA dialog must keep coming back until it is accepted. RecordingActivity adds
 * one logging service and one logging interface before the base onCreate runs, and both append to
 * the shared static events list.
 */
package com.lanlerel.ZenPinball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.lanlerel.px.PXInterface;
import com.lanlerel.px.PXService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZPMainActivityTest
{
    /**
     * Static so the nested classes can append to it; only handsTheLifecycleOnServicesFirst clears
     * it, so other tests may leave entries behind.
     */
    static final List<String> events = new ArrayList<String>();

    static class RecordingService extends PXService
    {
        public String getServiceName() { return "Recording"; }
        /**
         * Logs whether m_Activity was already set when onCreate runs; the test expects true.
         */
        public void onCreate(Bundle b) { events.add("service onCreate " + (m_Activity != null)); }
        public void onResume() { events.add("service onResume"); }
        public void onPause() { events.add("service onPause"); }
        public void onDestroy() { events.add("service onDestroy"); }
        public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("service result " + requestCode); }
    }

    /**
     * Overrides neither onPause nor onDestroy, so those steps add no interface entries to events.
     */
    static class RecordingInterface extends PXInterface
    {
        public String getTypeName() { return "Recording"; }
        public void onCreate(Bundle b) { events.add("interface onCreate " + (m_Activity != null)); }
        public void onResume() { events.add("interface onResume"); }
        public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("interface result " + requestCode); }
    }

    /** The game's activity with one more service and interface, as a subclass adds them. */
    public static class RecordingActivity extends ZPMainActivity
    {
        /**
         * Each EULA answer this activity receives, in order; empty when no dialog was answered.
         */
        final List<Boolean> eulaAnswers = new ArrayList<Boolean>();

        @Override
        public void onCreate(Bundle b)
        {
            // Added before super.onCreate, so the base onCreate creates these along with its own.
            m_Services.add(new RecordingService());
            m_Interfaces.add(new RecordingInterface());
            super.onCreate(b);
        }

        /**
         * Records the answer without calling the base method.
         */
        @Override
        public void OnEULAAccepted(boolean bAccepted) { eulaAnswers.add(bAccepted); }
    }

    @Test
    public void startsEveryServiceAndInterfaceAndFindsThemByName()
    {
        // setup takes the activity through create, start, postCreate and resume, so every service
        // and interface has been created.
        ZPMainActivity activity = Robolectric.buildActivity(ZPMainActivity.class).setup().get();

        String[] services = { "GoogleUserAuthTokenService", "UserAccountService", "GoogleGamesService", "PushNotificationService" };
        for (String name : services)
            assertSame(name, activity, activity.getService(name).m_Activity);
        String[] interfaces = { "Online", "Leaderboard", "Trophy", "Store", "FileDownloaderInterface", "RuntimePermissionInterface", "InputManager" };
        for (String name : interfaces)
            assertSame(name, activity, activity.getInterface(name).m_Activity);
        // Services and interfaces are looked up separately: Store is an interface name, so
        // getService finds nothing.
        assertNull(activity.getService("Store"));
        assertNull(activity.getInterface("Missing"));
    }

    @Test
    public void handsTheLifecycleOnServicesFirst()
    {
        events.clear();
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        RecordingActivity activity = controller.get();
        Intent request = new Intent("com.lanlerel.test.PICK");
        activity.startActivityForResult(request, 7);
        // Hands the result for request code 7 back to the activity, which passes it to the service
        // and then to the interface.
        shadowOf(activity).receiveResult(request, 0, null);
        controller.pause().stop().destroy();

        // Pause and destroy reach only the service, because RecordingInterface leaves them
        // unoverridden.
        assertEquals(List.of("service onCreate true", "interface onCreate true", "service onResume", "interface onResume",
                "service result 7", "interface result 7", "service onPause", "service onDestroy"), events);
    }

    @Test
    public void asksForTheEulaUntilAccepted()
    {
        // Three activities in a row: the first declines and the second accepts. The third must not
        // ask again, so the acceptance outlives a single activity.
        RecordingActivity first = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        eulaDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        RecordingActivity second = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        eulaDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the accept click finish before the dialog count is taken.
        shadowOf(Looper.getMainLooper()).idle();
        // Dialogs shown after this point belong to the third activity; only those are checked
        // below.
        int shown = ShadowDialog.getShownDialogs().size();
        RecordingActivity third = Robolectric.buildActivity(RecordingActivity.class).setup().get();

        assertEquals(List.of(false), first.eulaAnswers);
        assertEquals(List.of(true), second.eulaAnswers);
        assertEquals(List.of(), third.eulaAnswers);
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()))
            assertEquals(false, dialog instanceof AlertDialog && isEula((AlertDialog) dialog));
    }

    /**
     * Searches from the newest shown dialog backward, so after a second activity starts it returns
     * that activity's dialog, not the first one's.
     */
    private static AlertDialog eulaDialog()
    {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
        {
            if (dialogs.get(i) instanceof AlertDialog && isEula((AlertDialog) dialogs.get(i)))
                return (AlertDialog) dialogs.get(i);
        }
        throw new AssertionError("no EULA dialog");
    }

    private static boolean isEula(AlertDialog dialog)
    {
        ShadowAlertDialog shadow = shadowOf(dialog);
        // String.valueOf turns a missing title into "null", which fails the match instead of
        // throwing.
        return "End User License Agreement".equals(String.valueOf(shadow.getTitle()));
    }
}
