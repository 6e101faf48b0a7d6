// Stand-in for UserRecoverableAuthException of Google Play services (play-services-auth-base): an
// auth request the user can settle in the activity that getIntent starts (e.g. consent).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException
{
	private final Intent m_Intent;

	public UserRecoverableAuthException(String message, Intent intent)
	{
		super(message);
		m_Intent = intent;
	}

	public Intent getIntent() { return m_Intent; }
}
