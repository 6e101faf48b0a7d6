/*
 * Declares token access for a device account under the service name GoogleUserAuthTokenService:
 * getToken answers asynchronously, while clearToken returns its result at once.
 */
package com.lanlerel.Interfaces;

import com.lanlerel.px.PXService;

/**
 * OAuth tokens of a device account for native code; getToken answers through
 * JniLib.onRequestCompleted with the callback id.
 */
public abstract class GoogleUserAuthTokenInterface extends PXService
{
	public abstract void getToken(String account, int callbackId);
	public abstract boolean clearToken(String token);

	@Override
	public String getServiceName() { return "GoogleUserAuthTokenService"; }
}
