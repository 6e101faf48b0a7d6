// Stands in for Play Billing (com.android.billingclient:billing), which is not served here.
package com.android.billingclient.api;

public final class BillingResult
{
	private final int m_ResponseCode;

	BillingResult(int responseCode)
	{
		m_ResponseCode = responseCode;
	}

	public int getResponseCode()
	{
		return m_ResponseCode;
	}
}
