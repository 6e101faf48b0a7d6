// Stands in for Play Billing (com.android.billingclient:billing), which is not served here.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams
{
	public static final class ProductDetailsParams
	{
		public static final class Builder
		{
			private final ProductDetailsParams m_Params = new ProductDetailsParams();

			public Builder setProductDetails(ProductDetails productDetails) { m_Params.m_ProductDetails = productDetails; return this; }
			public ProductDetailsParams build() { return m_Params; }
		}

		ProductDetails m_ProductDetails;

		public static Builder newBuilder() { return new Builder(); }
	}

	public static final class Builder
	{
		private final BillingFlowParams m_Params = new BillingFlowParams();

		/** The stand-in sells one product a flow: the first of the list. */
		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { m_Params.m_ProductDetails = list.get(0).m_ProductDetails; return this; }
		/**
		 * The account id is dropped in this stub; Play Billing keeps it with the purchase.
		 */
		public Builder setObfuscatedAccountId(String obfuscatedAccountId) { return this; }
		public BillingFlowParams build() { return m_Params; }
	}

	ProductDetails m_ProductDetails;

	public static Builder newBuilder() { return new Builder(); }
}
