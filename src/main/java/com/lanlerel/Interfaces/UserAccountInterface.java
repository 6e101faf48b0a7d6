/*
 * Declares the account service under the name UserAccountService; Callback reports the account
 * together with whether it came from the cache, a shown picker, or an error.
 */
package com.lanlerel.Interfaces;

import com.lanlerel.px.PXService;

/**
 * The player's account on the device, picked once and cached.
 */
public abstract class UserAccountInterface extends PXService
{
	public interface Callback
	{
		enum Status
		{
			Error,
			Cached,
			Shown
		}

		void onResult(String account, Status status);
	}

	@Override
	public String getServiceName() { return "UserAccountService"; }
}
