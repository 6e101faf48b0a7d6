// Stand-in for GoogleAuthException of Google Play services (play-services-auth-base): an auth
// request that the Google Play services app refused; the message names the reason.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
	public GoogleAuthException(String message) { super(message); }
}
