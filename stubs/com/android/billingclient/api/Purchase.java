// Stands in for Play Billing (com.android.billingclient:billing), which is not served here.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase
{
	public interface PurchaseState
	{
		int PURCHASED = 1;
	}

	private final String m_ProductId;
	private final String m_PurchaseToken;

	Purchase(String productId, String purchaseToken)
	{
		m_ProductId = productId;
		m_PurchaseToken = purchaseToken;
	}

	public List<String> getProducts() { return Collections.singletonList(m_ProductId); }
	public String getPurchaseToken() { return m_PurchaseToken; }
	/**
	 * Always PURCHASED here, never the PENDING that Play Billing can report.
	 */
	public int getPurchaseState() { return PurchaseState.PURCHASED; }
}
