/*
 * Gets an OAuth token for a Google account on the device and reports the result to native code
 * through JniLib.onRequestCompleted, keyed by callback ids. getToken checks the account, then
 * under the object lock either joins a request already running for the same account or starts a
 * new one, saving the account and queuing the callback id. fetchToken then runs on a new thread. A
 * recoverable error opens the consent activity, and onActivityResult either fetches again for the
 * saved account or fails the request. Each finished request goes through resolvePendingCallbacks,
 * which clears the shared state and sends status 0 with a UserInfo, or -1, to every queued id.
 */
package com.lanlerel.ZenPinball;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.lanlerel.Interfaces.GoogleUserAuthTokenInterface;
import com.lanlerel.px.JniLib;

import java.io.IOException;
import java.util.ArrayList;

public class GoogleUserAuthTokenService extends GoogleUserAuthTokenInterface {

    private static final String LOG_TAG = "PX";

    /**
     * Optional listener that gets the account name after a non-empty token arrives, before the
     * queued callbacks are resolved; it is called on the worker thread.
     */
    public interface UserAuthInterface {
        public abstract void OnUserAuthSuccess(String user);
    }
    private UserAuthInterface m_UserAuthInterface = null;

    /**
     * Request code for the consent activity; onActivityResult ignores results with any other code.
     */
    private static final int ACTIVITY_REQUEST_PERMISSION = 1234;
    /**
     * Callback ids waiting on the current request; guarded by this object's lock and emptied all
     * at once when the request ends.
     */
    private final ArrayList<Integer> m_PendingCallbacks = new ArrayList<Integer>();
    /**
     * Set when getToken starts a fetch and cleared only by resolvePendingCallbacks; while it is
     * set, new calls for the same account only queue their id.
     */
    private boolean m_TokenRequestInFlight = false;
    /**
     * Account of the running request, or empty when none runs; onActivityResult reads it to know
     * which account to fetch again after consent.
     */
    private String m_InFlightAccount = "";

    public GoogleUserAuthTokenService()
    {
        m_UserAuthInterface = null;
    }
    public GoogleUserAuthTokenService(UserAuthInterface userAuthInterface)
    {
        m_UserAuthInterface = userAuthInterface;
    }

    class UserInfo {
        UserInfo(String email, String token){
            m_Token = token;
            m_Email = email;
            String[] emailSplit = m_Email.split("@");
            // An email made only of '@' characters splits into no parts, so the whole email
            // becomes the name.
            if (emailSplit.length > 0){
                String name = emailSplit[0];
                if (name != null)
                    m_Name = name;
                else
                    m_Name = m_Email;
            }
            else
                m_Name = m_Email;
        }

        public String m_Token;
        public String m_Name;
        public String m_Email;
    }

    /**
     * Matches the name against the device's Google-type accounts without regard to case; getToken
     * uses it to fail early rather than request a token for an absent account.
     */
    private boolean accountExists(final String account) {
        AccountManager accountManager = AccountManager.get(m_Activity);
        Account[] accounts = accountManager.getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        for (final Account googleAccount : accounts) {
            if (googleAccount != null && account.equalsIgnoreCase(googleAccount.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * isRetry false means one retry is still allowed. The retry passes true, so a
     * BadAuthentication error is retried at most once.
     */
    private void fetchToken(final String account, final boolean isRetry)
    {
        try {
            // Only the email scope is requested; GoogleAuthUtil.getToken blocks, so fetchToken is
            // reached only from the worker thread, including its own retry.
            final String scopes    = "oauth2:email";
            final Account acct     = new Account(account, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
            final String   token   = GoogleAuthUtil.getToken(m_Activity, acct, scopes);

            // If we get here:
            // 1. It was already authorized and the platform returned the token - or
            // 2. It wasn't yet authorized and we succeeded in authorizing and getting the token.
            // Either way, we got the token so we are done.
            if (token == null || token.length() == 0)
            {
                android.util.Log.w(LOG_TAG, "GAuth getToken failed: empty token account=" + account);
                // An empty token counts as failure, so every waiting callback gets -1 and no data.
                resolvePendingCallbacks(-1, null);
                return;
            }

            UserInfo user = new UserInfo(account, token);

            // The listener runs before the callbacks are resolved, so at that point the request is
            // still marked as running.
            if (m_UserAuthInterface != null)
                m_UserAuthInterface.OnUserAuthSuccess(account);

            android.util.Log.i(LOG_TAG, "GAuth getToken success account=" + account + " tokenLen=" + token.length());
            // Status 0 with the UserInfo goes to every queued id, and this also clears the running
            // state.
            resolvePendingCallbacks(0, user);
        } catch (final UserRecoverableAuthException e) {
            // Recoverable error (invalid consent, etc.): let the user resolve it in an activity
            final Intent intent = e.getIntent();
            android.util.Log.w(LOG_TAG,
                "GAuth getToken recoverable account=" + account +
                    " action=" + (intent == null ? "" : intent.getAction()) +
                    " data=" + (intent == null ? "" : intent.getData()));

            // The request stays marked as running and its callbacks stay queued; the saved account
            // lets onActivityResult resume the fetch once the user answers.
            m_InFlightAccount = account;
            // The activity is started from the worker thread, and its result comes back through
            // onActivityResult with request code 1234.
            m_Activity.startActivityForResult(e.getIntent(), ACTIVITY_REQUEST_PERMISSION);
        } catch (final GoogleAuthException e) {
            // Unrecoverable error; retried once only after a bad authentication.
            String msg = e.getMessage();
            // A bad authentication is recognised only by the text "BadAuthentication" in the
            // exception message.
            boolean badAuth = (msg != null && msg.contains("BadAuthentication"));
            android.util.Log.w(LOG_TAG, "GAuth getToken error account=" + account +
                " err=" + e.getClass().getSimpleName() + " msg=" + msg);
            if (badAuth && !isRetry) {
                android.util.Log.i(LOG_TAG, "GAuth retry after invalidating auth token for account=" + account);
                AccountManager accountManager = AccountManager.get(m_Activity);
                // Asks the account manager to invalidate the cached token for the Google account
                // type, then tries once more with isRetry true, so a second bad authentication
                // falls through to failure.
                accountManager.invalidateAuthToken(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE, null);
                fetchToken(account, true);
                return;
            }
            resolvePendingCallbacks(-1, null);
        } catch (final IOException e) {
            // Retrieving token failed. It may work if you try it again.
            android.util.Log.e(LOG_TAG, "GAuth getToken IO error account=" + account + " msg=" + e.getMessage());
            resolvePendingCallbacks(-1, null);
        } catch (final Exception e) {
            android.util.Log.e(LOG_TAG, "GAuth getToken error account=" + account +
                " err=" + e.getClass().getSimpleName() + " msg=" + e.getMessage());
            resolvePendingCallbacks(-1, null);
        }
    }

    /**
     * Copies and clears the queued ids and resets the running state under the lock, then calls
     * native code outside it, so a getToken made during those calls starts a new request instead
     * of joining this one. With nothing queued it only resets the state.
     */
    private void resolvePendingCallbacks(final int requestStatus, final Object requestData) {
        ArrayList<Integer> callbacks;
        synchronized (this) {
            if (m_PendingCallbacks.isEmpty()) {
                m_TokenRequestInFlight = false;
                m_InFlightAccount = "";
                return;
            }
            callbacks = new ArrayList<Integer>(m_PendingCallbacks);
            m_PendingCallbacks.clear();
            m_TokenRequestInFlight = false;
            m_InFlightAccount = "";
        }

        for (int i = 0; i < callbacks.size(); ++i) {
            JniLib.onRequestCompleted(callbacks.get(i), requestStatus, requestData);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == ACTIVITY_REQUEST_PERMISSION) {
            android.util.Log.i(LOG_TAG, "GAuth onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " pendingCallbacks=" + m_PendingCallbacks.size());
        }
        if (requestCode != ACTIVITY_REQUEST_PERMISSION) {
            return;
        }

        // This is the account saved when consent was requested; if it is empty there is nothing to
        // resume, so every queued callback fails.
        String account = m_InFlightAccount;
        if (account == null || account.length() == 0) {
            resolvePendingCallbacks(-1, null);
            return;
        }

        // RESULT_OK starts a new fetch on a new thread while the request stays marked as running;
        // any other result fails every queued callback with -1 and the Integer 64 as data.
        if (resultCode == Activity.RESULT_OK) {
            // We had to sign in - now we can finish off the token request.
            fetchTokenInBackground(account);
        } else{
            // Cancelled or failure.
            resolvePendingCallbacks(-1, 64);
        }
    }

    /**
     * Returns false if the library call throws and true otherwise.
     */
    @Override
    public boolean clearToken(String token) {
        try {
            GoogleAuthUtil.clearToken(m_Activity, token);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public void getToken(final String account, final int callbackId) {
        android.util.Log.i(LOG_TAG, "GAuth getToken start account=" + account + " callbackId=" + callbackId);
        // An empty account, or one not found on the device, gets -1 at once and leaves the shared
        // state untouched.
        if (account.length() == 0) {
            android.util.Log.w(LOG_TAG, "GAuth getToken failed: empty account");
            JniLib.onRequestCompleted(callbackId, -1, null);
            return;
        }
        if (!accountExists(account)) {
            android.util.Log.w(LOG_TAG, "GAuth getToken failed: account not found on device account=" + account);
            JniLib.onRequestCompleted(callbackId, -1, null);
            return;
        }

        synchronized (this) {
            // While a request runs, a call for the same account (case ignored) only adds its id so
            // both get the same answer; a call for a different account gets -1.
            if (m_TokenRequestInFlight) {
                if (m_InFlightAccount == null || m_InFlightAccount.equalsIgnoreCase(account)) {
                    m_PendingCallbacks.add(callbackId);
                    return;
                }
                android.util.Log.w(LOG_TAG, "GAuth getToken ignored: in-flight for different account=" + m_InFlightAccount);
                JniLib.onRequestCompleted(callbackId, -1, null);
                return;
            }
            // Marked before the thread starts, so calls made at the same time see the request as
            // running and queue behind it.
            m_TokenRequestInFlight = true;
            m_InFlightAccount = account;
            m_PendingCallbacks.add(callbackId);
        }

        fetchTokenInBackground(account);
    }

    /** fetchToken blocks, so it runs on a worker thread, never on the UI thread. */
    private void fetchTokenInBackground(final String account) {
        // Each call makes a new plain thread; there is no pool and no way to cancel it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchToken(account, false);
            }
        }).start();
    }
}
