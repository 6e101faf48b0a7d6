/*
 * Tests the Google account picker service and the auth token service as ZPMainActivity registers
 * them, with accounts and tokens added to the shadow AccountManager. Picker results are fed back
 * through ShadowActivity.receiveResult and collected as status:account strings by the shared
 * callback. Token answers are read from the engine's onRequestCompleted calls, which the tests
 * poll for with a deadline. The tests cover caching and storing the picked account, fetching
 * tokens with and without a consent screen, and a single retry on bad authentication.
 */
package com.lanlerel.ZenPinball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.lanlerel.Interfaces.UserAccountInterface.Callback;
import com.lanlerel.Interfaces.UserAccountInterface.Callback.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import engine.ShadowJniLib;

/**
 * The account picker and auth token services, started by ZPMainActivity, with accounts and tokens
 * held by the device's AccountManager.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleAccountAndTokenTest
{
    /**
     * Tokens are set under this type on the device, and getToken returns them from it.
     */
    private static final String SCOPE = "oauth2:email";
    private final List<String> results = new ArrayList<String>();
    private final Callback callback = new Callback()
    {
        // Records e.g. "Cached:ann"; an empty account shows as nothing after the colon.
        public void onResult(String account, Status status) { results.add(status + ":" + account); }
    };

    private static ZPMainActivity start()
    {
        ZPMainActivity activity = Robolectric.buildActivity(ZPMainActivity.class).setup().get();
        // Reset after setup so calls made while the activity started are not counted.
        ShadowJniLib.reset();
        return activity;
    }

    private static String completed() { return ShadowJniLib.calls("onRequestCompleted").toString(); }

    /**
     * A picker result carries the chosen name under KEY_ACCOUNT_NAME.
     */
    private Intent picked(String name) { return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name); }

    /** Puts a Google account on the device, with a token for the service's scope if given. */
    private static Account device(Context context, String name, String token)
    {
        Account account = new Account(name, "com.google");
        AccountManager accountManager = AccountManager.get(context);
        shadowOf(accountManager).addAccount(account);
        if (token != null)
            accountManager.setAuthToken(account, SCOPE, token);
        return account;
    }

    /** Waits for the engine's n-th onRequestCompleted, and returns its arguments. */
    private static Object[] answer(int n) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 5000;
        // After 5 seconds without enough calls, get(n - 1) throws rather than returning a wrong
        // answer.
        while (ShadowJniLib.calls("onRequestCompleted").size() < n && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        return ShadowJniLib.calls("onRequestCompleted").get(n - 1).args;
    }

    private static Intent consent(ShadowActivity activity) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 5000;
        ShadowActivity.IntentForResult started;
        // If nothing starts within 5 seconds, started is null and reading its intent fails the
        // test.
        while ((started = activity.getNextStartedActivityForResult()) == null && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        return started.intent;
    }

    @Test
    public void pickerCachesStoresAndClears()
    {
        ZPMainActivity activity = start();
        GoogleUserAccountService service = (GoogleUserAccountService) activity.getService("UserAccountService");
        ShadowActivity shadow = shadowOf(activity);

        service.getGoogleUserEmail(false, callback);
        // With nothing cached the first request opens the picker and locks the orientation while
        // it is shown.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        // A request made while the picker is open is answered Error at once, the first entry in
        // results.
        service.getGoogleUserEmail(true, callback);
        // The picked result answers the first request Shown with the email and unlocks the
        // orientation.
        shadow.receiveResult(picker, Activity.RESULT_OK, picked("ann@example.com"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        service.getGoogleUserName(false, callback);
        // The name is the part of the email before @, answered Cached.
        assertEquals("ann", service.getCachedGoogleUserName());

        // Stored: a new start answers Cached without the picker; a cancelled forceShow keeps it.
        activity = start();
        service = (GoogleUserAccountService) activity.getService("UserAccountService");
        shadow = shadowOf(activity);
        service.getGoogleUserEmail(false, callback);
        assertNull(shadow.getNextStartedActivityForResult());
        service.getGoogleUserEmail(true, callback);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        service.clearCache();
        service.getGoogleUserEmail(false, callback);
        // After clearCache a cancelled picker answers Shown with an empty account, and the next
        // request answers Cached with it empty.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        service.getGoogleUserEmail(false, callback);
        assertEquals("[Error:, Shown:ann@example.com, Cached:ann, Cached:ann@example.com, Shown:ann@example.com,"
            + " Shown:, Cached:]", results.toString());
        // The stored Account is now the empty string, not absent.
        assertEquals("", activity.getSharedPreferences("UserAccountService", Context.MODE_PRIVATE).getString("Account", null));

        // A device without a picker: Error, and the next request may open one.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting the picker fails, so the request answers Error and the
        // orientation is not left locked.
        service.getGoogleUserEmail(true, callback);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        shadowOf(activity.getApplication()).checkActivities(false);
        service.getGoogleUserEmail(true, callback);
        // results.get(7) is the Error from the failed start; the seven before it are the entries
        // checked above.
        assertEquals("Error:", results.get(7));
        assertNotNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void heldTokenReachesEngineAndIsCleared() throws Exception
    {
        ZPMainActivity activity = start();
        GoogleUserAuthTokenService service = (GoogleUserAuthTokenService) activity.getService("GoogleUserAuthTokenService");
        Account account = device(activity, "bob@example.com", "tok-1");

        service.getToken("", 1);
        service.getToken("eve@example.com", 2);
        // An empty name and an account not on the device both answer -1 with null at once.
        assertEquals("[onRequestCompleted[1, -1, null], onRequestCompleted[2, -1, null]]", completed());
        service.getToken("bob@example.com", 3);
        Object[] args = answer(3);
        assertEquals(3, args[0]);
        assertEquals(0, args[1]);
        GoogleUserAuthTokenService.UserInfo user = (GoogleUserAuthTokenService.UserInfo) args[2];
        // UserInfo carries the name before @, the email and the held token.
        assertEquals("bob|bob@example.com|tok-1", user.m_Name + "|" + user.m_Email + "|" + user.m_Token);

        assertTrue(service.clearToken("tok-1"));
        // clearToken invalidates the token in AccountManager, so peekAuthToken then gives null; a
        // null token returns false.
        assertNull(AccountManager.get(activity).peekAuthToken(account, SCOPE));
        assertFalse(service.clearToken(null));
    }

    @Test
    public void consentSharesOneFetchAndCancelAnswers64() throws Exception
    {
        ZPMainActivity activity = start();
        GoogleUserAuthTokenService service = (GoogleUserAuthTokenService) activity.getService("GoogleUserAuthTokenService");
        Account account = device(activity, "bob@example.com", null);
        device(activity, "cat@example.com", "tok-c");

        service.getToken("bob@example.com", 1);
        // bob has no token, so his request opens a consent screen.
        Intent consent = consent(shadowOf(activity));
        // The request for BOB in another case waits on the pending fetch, while cat, though
        // holding a token, is answered -1 at once while consent is pending.
        service.getToken("BOB@example.com", 2);
        service.getToken("cat@example.com", 3);
        assertEquals("[onRequestCompleted[3, -1, null]]", completed());
        // The token is set before RESULT_OK so the fetch after consent finds it; requests 1 and 2
        // arrive as the second and third engine calls, both with tok-b.
        AccountManager.get(activity).setAuthToken(account, SCOPE, "tok-b");
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        for (int n = 2; n <= 3; n++)
        {
            assertEquals(n - 1, answer(n)[0]);
            assertEquals("tok-b", ((GoogleUserAuthTokenService.UserInfo) answer(n)[2]).m_Token);
        }

        service.getToken("cat@example.com", 4);
        // With no consent pending, cat's held token is answered with status 0.
        assertEquals(0, answer(4)[1]);
        AccountManager.get(activity).invalidateAuthToken("com.google", "tok-b");
        service.getToken("bob@example.com", 5);
        shadowOf(activity).receiveResult(consent(shadowOf(activity)), Activity.RESULT_CANCELED, null);
        // Invalidating tok-b makes bob need consent again; cancelling it answers -1 with 64 as
        // data.
        assertEquals("[5, -1, 64]", Arrays.toString(answer(5)));
    }

    @Test
    public void badAuthenticationIsRetriedOnce() throws Exception
    {
        ZPMainActivity activity = start();
        GoogleUserAuthTokenService service = (GoogleUserAuthTokenService) activity.getService("GoogleUserAuthTokenService");
        device(activity, "dan@example.com", "tok-d");

        // The service finds the account ignoring case; the device holds it under its own case only.
        service.getToken("DAN@example.com", 1);
        // The device has no account spelled DAN, so the fetch fails and the request answers -1
        // with null.
        assertEquals("[1, -1, null]", Arrays.toString(answer(1)));
        int retries = 0;
        // Exactly one "GAuth retry" line under tag PX shows the failure was retried once before
        // being reported.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PX"))
            retries += item.msg.startsWith("GAuth retry") ? 1 : 0;
        assertEquals(1, retries);
    }
}
