// Stands in for Play Billing (com.android.billingclient:billing), which is not served here.
package com.android.billingclient.api;

public final class QueryPurchasesParams
{
	public static final class Builder
	{
		/**
		 * The type is ignored; every owned purchase is returned.
		 */
		public Builder setProductType(String productType) { return this; }
		public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
	}

	public static Builder newBuilder() { return new Builder(); }
}
