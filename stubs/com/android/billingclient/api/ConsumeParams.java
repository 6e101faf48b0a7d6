// Stands in for Play Billing (com.android.billingclient:billing), which is not served here.
package com.android.billingclient.api;

public final class ConsumeParams
{
	public static final class Builder
	{
		private final ConsumeParams m_Params = new ConsumeParams();

		public Builder setPurchaseToken(String purchaseToken) { m_Params.m_PurchaseToken = purchaseToken; return this; }
		/**
		 * No token check here; Play Billing's build throws without one.
		 */
		public ConsumeParams build() { return m_Params; }
	}

	String m_PurchaseToken;

	public static Builder newBuilder() { return new Builder(); }
}
