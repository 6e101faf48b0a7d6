// Stands in for Play Billing (com.android.billingclient:billing), which is not served here.
package com.android.billingclient.api;

public final class ProductDetails
{
	public static final class OneTimePurchaseOfferDetails
	{
		private final String m_FormattedPrice;

		OneTimePurchaseOfferDetails(String formattedPrice)
		{
			m_FormattedPrice = formattedPrice;
		}

		public String getFormattedPrice() { return m_FormattedPrice; }
	}

	private final String m_ProductId;
	private final String m_Title;
	private final String m_Description;
	private final OneTimePurchaseOfferDetails m_Offer;

	ProductDetails(String productId, String title, String description, String formattedPrice)
	{
		m_ProductId = productId;
		m_Title = title;
		m_Description = description;
		// Always an offer here; Play Billing gives null for subscription products.
		m_Offer = new OneTimePurchaseOfferDetails(formattedPrice);
	}

	public String getProductId() { return m_ProductId; }
	public String getTitle() { return m_Title; }
	public String getDescription() { return m_Description; }
	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return m_Offer; }
}
