package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil
{
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException
	{
		throw new GoogleAuthException("PLACEHOLDER");
	}

	public static void clearToken(Context context, String token) throws IOException, GoogleAuthException
	{
	}
}
