// Stands in for Play Billing (com.android.billingclient:billing), which is not served here.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams
{
	public static final class Product
	{
		public static final class Builder
		{
			private final Product m_Product = new Product();

			public Builder setProductId(String productId) { m_Product.m_ProductId = productId; return this; }
			/**
			 * The type is dropped and products are found by id alone; Play Billing's build
			 * requires a type.
			 */
			public Builder setProductType(String productType) { return this; }
			public Product build() { return m_Product; }
		}

		String m_ProductId;

		public static Builder newBuilder() { return new Builder(); }
	}

	public static final class Builder
	{
		private final QueryProductDetailsParams m_Params = new QueryProductDetailsParams();

		public Builder setProductList(List<Product> products) { m_Params.m_Products = products; return this; }
		public QueryProductDetailsParams build() { return m_Params; }
	}

	List<Product> m_Products;

	public static Builder newBuilder() { return new Builder(); }
}
