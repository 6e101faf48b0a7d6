/*
 * Gets the user's Google account name, from a cache or from the system account picker.
 * getGoogleUserEmail answers from the cache or stores the callback and launches the picker;
 * onActivityResult takes the chosen name, calls the stored callback with Shown, saves the name in
 * SharedPreferences under "Account" and clears the callback. onCreate loads the saved name, and
 * clearCache removes it. Only one picker runs at a time: while a callback is stored, new requests
 * get Error. getGoogleUserName wraps the email call and keeps the text before '@'.
 */
package com.lanlerel.ZenPinball;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.AccountPicker;
import com.lanlerel.Interfaces.UserAccountInterface;

public class GoogleUserAccountService extends UserAccountInterface
{
    private UserAccountInterface.Callback m_Callback;
    /**
     * Null means unknown and makes the picker show; after a cancel with no earlier account it
     * becomes "", which counts as known, so later calls return "" as Cached.
     */
    private String m_CachedGoogleAccount;

    private static final String LOG_TAG = "PX";

    /**
     * Matched in onActivityResult so results of other requests are ignored.
     */
    private static int GET_ACCOUNT_REQUEST_CODE = 0x4110;

    public GoogleUserAccountService()
    {
        m_CachedGoogleAccount = null;
    }

    public void clearCache()
    {
        m_CachedGoogleAccount = null;
        SharedPreferences prefs = m_Activity.getSharedPreferences(getServiceName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writing null removes the "Account" key; commit writes synchronously.
        editor.putString("Account", null);
        editor.commit();
    }

    public String getCachedGoogleUserName()
    {
        if (m_CachedGoogleAccount == null)
        {
            return "";
        }

        // Keeps the text before the first '@', e.g. "abc@def" gives "abc"; an empty cached value
        // gives "".
        String parts[] = m_CachedGoogleAccount.split("@");
        if (parts.length > 0) {
            String name = parts[0];
            if (name != null)
                return name;
        }

        return "";
    }

    public String getCachedGoogleUserEmail()
    {
        return m_CachedGoogleAccount;
    }

    public void getGoogleUserEmail(boolean forceShow, Callback callback)
    {

        // forceShow bypasses the cache even when an account is stored.
        if (forceShow || m_CachedGoogleAccount == null)
        {
            if (m_Callback != null)
            {
                Log.w(LOG_TAG, "GAccount request already in progress");
                callback.onResult("", UserAccountInterface.Callback.Status.Error);
            }
            else
            {
                try
                {
                    Log.i(LOG_TAG, "GAccount picker start forceShow=" + forceShow);
                    m_Callback = callback;
                    // Stays locked until onActivityResult or the catch below restores UNSPECIFIED.
                    m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    // Only "com.google" accounts are offered, with alwaysPromptForAccount false.
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null);
                    Log.i(LOG_TAG, "GAccount picker intent action=" + intent.getAction());
                    m_Activity.startActivityForResult(intent, GET_ACCOUNT_REQUEST_CODE);
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, "GAccount picker error: " + e.getClass().getSimpleName() + " msg=" + e.getMessage());
                    // Cleared so the next request is not refused as already in progress.
                    m_Callback = null;
                    m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    callback.onResult("", UserAccountInterface.Callback.Status.Error);
                }
            }
        }
        else
        {
            Log.i(LOG_TAG, "GAccount cached email used: " + m_CachedGoogleAccount);
            callback.onResult(m_CachedGoogleAccount, UserAccountInterface.Callback.Status.Cached);
        }
    }

    public void getGoogleUserName(boolean forceShow, final Callback callback)
    {
        getGoogleUserEmail(forceShow, new Callback()
        {
            public void onResult(String email, UserAccountInterface.Callback.Status status)
            {
                // "" splits to {""} and yields "" with the incoming status; only "@" splits to an
                // empty array and reaches the Error result.
                String parts[] = email.split("@");
                if (parts.length > 0) {
                    String name = parts[0];
                    if (name != null)
                    {
                        callback.onResult(name, status);
                        return;
                    }
                }

                callback.onResult("", UserAccountInterface.Callback.Status.Error);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState)
    {
        SharedPreferences prefs = m_Activity.getSharedPreferences(getServiceName(), Context.MODE_PRIVATE);
        m_CachedGoogleAccount = prefs.getString("Account", null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == GET_ACCOUNT_REQUEST_CODE)
        {
            Log.i(LOG_TAG, "GAccount picker resultCode=" + resultCode);
            m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (resultCode == Activity.RESULT_OK)
            {
                m_CachedGoogleAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Log.i(LOG_TAG, "GAccount picker selected=" + m_CachedGoogleAccount);
            }
            else
            {
                // A cancel keeps an earlier account; "" is stored only when there was none.
                if (m_CachedGoogleAccount == null)
                    m_CachedGoogleAccount = "";
                Log.w(LOG_TAG, "GAccount picker canceled");
            }
            // Reported as Shown even when the picker was cancelled, and before the value is saved.
            m_Callback.onResult(m_CachedGoogleAccount, UserAccountInterface.Callback.Status.Shown);
            SharedPreferences prefs = m_Activity.getSharedPreferences(getServiceName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Account", m_CachedGoogleAccount);
            editor.commit();
            // Cleared last so that new requests are accepted again.
            m_Callback = null;
        }
    }
}
