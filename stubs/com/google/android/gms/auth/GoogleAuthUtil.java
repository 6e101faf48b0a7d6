// Stand-in for GoogleAuthUtil of Google Play services (play-services-auth-base), whose calls are
// answered by the Google Play services app; here they are handed on to Android's AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.Arrays;

public final class GoogleAuthUtil
{
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/** The stand-in's name for the consent screen of the Google Play services app. */
	private static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";
	private static final String PACKAGE_GMS = "com.google.android.gms";

	/**
	 * The token the device holds for the account and scope. With none held, the user must consent
	 * first: the exception carries the consent screen's Intent, after which the token is held.
	 */
	public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException
	{
		// The token may take a network round trip, which the UI thread must not wait for.
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("getToken called on the main thread");
		AccountManager accountManager = AccountManager.get(context);
		if (!Arrays.asList(accountManager.getAccountsByType(account.type)).contains(account))
			throw new GoogleAuthException("BadAuthentication");

		// Only a token AccountManager already holds is returned here, while GoogleAuthUtil asks
		// the Google Play services app, which can fetch a new token.
		String token = accountManager.peekAuthToken(account, scope);
		if (token == null)
		{
			Intent intent = new Intent(ACTION_CONSENT);
			intent.setPackage(PACKAGE_GMS);
			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
			intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			intent.putExtra("scope", scope);
			throw new UserRecoverableAuthException("NeedPermission", intent);
		}
		return token;
	}

	/** Invalidates a token that getToken gave out, so the next getToken does not answer it. */
	public static void clearToken(Context context, String token) throws IOException, GoogleAuthException
	{
		if (token == null || token.length() == 0)
			throw new IllegalArgumentException("token is empty");
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
