// Stands in for Play Billing (com.android.billingclient:billing), which is not served here.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store behind every BillingClient of the stand-in. It answers unpaid: it knows no product,
 * the player owns nothing and a billing flow ends cancelled. Only a test's own call adds a
 * product, owns a purchase or completes the next purchase.
 */
public final class StandInPlayStore
{
	private static final Map<String, ProductDetails> s_Products = new HashMap<String, ProductDetails>();
	private static final Map<String, Purchase> s_Owned = new HashMap<String, Purchase>();
	private static boolean s_CompleteNextPurchase = false;
	private static int s_TokenCount = 0;

	public static synchronized void addProduct(String productId, String title, String description, String formattedPrice)
	{
		s_Products.put(productId, new ProductDetails(productId, title, description, formattedPrice));
	}

	public static synchronized void ownPurchase(String productId)
	{
		s_Owned.put(productId, new Purchase(productId, "token-" + (++s_TokenCount)));
	}

	/** The next billing flow ends paid, and its product is then owned. */
	public static synchronized void completeNextPurchase()
	{
		s_CompleteNextPurchase = true;
	}

	public static synchronized void reset()
	{
		s_Products.clear();
		s_Owned.clear();
		s_CompleteNextPurchase = false;
	}

	static synchronized ProductDetails product(String productId)
	{
		return s_Products.get(productId);
	}

	static synchronized List<Purchase> purchases()
	{
		return new ArrayList<Purchase>(s_Owned.values());
	}

	/** The purchase a billing flow ends with, or null when it ends cancelled. */
	static synchronized Purchase buy(String productId)
	{
		if (!s_CompleteNextPurchase)
			return null;
		s_CompleteNextPurchase = false;
		ownPurchase(productId);
		return s_Owned.get(productId);
	}

	static synchronized boolean consume(String purchaseToken)
	{
		for (Purchase purchase : s_Owned.values())
		{
			if (purchase.getPurchaseToken().equals(purchaseToken))
				return s_Owned.values().remove(purchase);
		}
		return false;
	}
}
