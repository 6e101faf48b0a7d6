/*
 * Connects the engine's store calls to Play Billing. Each call becomes a Request that execute runs
 * at once when the client is ready, or queues in m_Waiting and runs from onBillingSetupFinished
 * after a connection attempt. DetailsRequest resolves product ids to ProductDetails, and
 * OwnedRequest refreshes m_Owned from queryPurchasesAsync before its continuation reads it. A
 * purchase is answered later from onPurchasesUpdated, through the one field
 * m_PurchaseCallbackIndex that holds the callback of the purchase last launched.
 */
package com.lanlerel.Interfaces;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lanlerel.ZenPinball.DownloadFileToFileJob;
import com.lanlerel.px.JniLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store over Play Billing. Every answer reaches the engine through onRequestCompleted with a
 * Play Billing response code as status (0 is success): product details as SkuInfo, owned and
 * bought products as String[] of product ids, isPurchased as Boolean, consume as the product id.
 */
public class GoogleStoreInterface extends StoreInterface implements PurchasesUpdatedListener, BillingClientStateListener
{
	/** A product's details as the engine gets them. */
	public static class SkuInfo
	{
		public String m_Sku;
		public String m_Title;
		public String m_Description;
		/**
		 * The formatted price text of the one-time offer, ready to show.
		 */
		public String m_Price;
	}

	/** A request of the engine; it runs once the store is connected. */
	private abstract class Request
	{
		/**
		 * The callback id the engine gave; answer passes it back to onRequestCompleted, and every
		 * failure path answers once with a non-zero code.
		 */
		protected final int m_CallbackIndex;

		Request(int callbackIndex)
		{
			m_CallbackIndex = callbackIndex;
		}

		/**
		 * Called once connected; a subclass must end in answer, either directly or from a Billing
		 * callback.
		 */
		abstract void run();

		void answer(int status, Object data)
		{
			JniLib.onRequestCompleted(m_CallbackIndex, status, data);
		}
	}

	/** Asks for the details of its products and hands them on in the asked order. */
	private abstract class DetailsRequest extends Request
	{
		/**
		 * The asked ids; their order sets the order of the details handed to onDetails.
		 */
		private final String[] m_Skus;

		DetailsRequest(int callbackIndex, String[] skus)
		{
			super(callbackIndex);
			m_Skus = skus;
		}

		/**
		 * Gets one non-null entry per asked id, in the asked order; it is not called when the
		 * query fails or any id is unknown.
		 */
		abstract void onDetails(ProductDetails[] details);

		void run()
		{
			List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
			for (String sku : m_Skus)
			{
				// Every id is queried as a one-time in-app product, never as a subscription.
				products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build());
			}
			m_BillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), new ProductDetailsResponseListener()
			{
				public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list)
				{
					if (result.getResponseCode() != BillingResponseCode.OK)
					{
						answer(result.getResponseCode(), null);
						return;
					}
					// Indexing by product id lets the store's answer, in whatever order it comes,
					// be put back into the asked order: for asked ids [a, b] and a list [b, a],
					// details becomes [a, b].
					Map<String, ProductDetails> byId = new HashMap<String, ProductDetails>();
					for (ProductDetails productDetails : list)
					{
						byId.put(productDetails.getProductId(), productDetails);
					}
					ProductDetails[] details = new ProductDetails[m_Skus.length];
					for (int i = 0; i < m_Skus.length; i++)
					{
						details[i] = byId.get(m_Skus[i]);
						// the store only answers the products it knows
						if (details[i] == null)
						{
							// One unknown id fails the whole request with ITEM_UNAVAILABLE, even
							// when the other ids were found.
							answer(BillingResponseCode.ITEM_UNAVAILABLE, null);
							return;
						}
					}
					onDetails(details);
				}
			});
		}
	}

	/** Takes in what the player owns, then goes on. */
	private abstract class OwnedRequest extends Request
	{
		OwnedRequest(int callbackIndex)
		{
			super(callbackIndex);
		}

		/**
		 * Runs after m_Owned matches the store's current list, so it can read it directly.
		 */
		abstract void onOwned();

		void run()
		{
			m_BillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener()
			{
				public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases)
				{
					if (result.getResponseCode() != BillingResponseCode.OK)
					{
						answer(result.getResponseCode(), null);
						return;
					}
					// The fresh set is built apart first; retainAll then drops ids the store no
					// longer lists and putAll adds or updates the rest, so an id owned both before
					// and after stays present throughout for a reader on the engine's thread.
					Map<String, Purchase> owned = new HashMap<String, Purchase>();
					addOwned(owned, purchases);
					m_Owned.keySet().retainAll(owned.keySet());
					m_Owned.putAll(owned);
					onOwned();
				}
			});
		}
	}

	/**
	 * Made in onCreate and used by every Request, so requests must come after onCreate.
	 */
	private BillingClient m_BillingClient;
	/**
	 * Requests made while disconnected, guarded by this store's monitor because execute and
	 * onBillingSetupFinished are both synchronized.
	 */
	private final ArrayList<Request> m_Waiting = new ArrayList<Request>();
	/** The paid purchases the store last reported, by product id; isPurchased(sku) reads it from the engine's thread. */
	private final Map<String, Purchase> m_Owned = new ConcurrentHashMap<String, Purchase>();
	/**
	 * The callback id of the purchase flow waiting for onPurchasesUpdated, or -1 when none waits.
	 */
	private int m_PurchaseCallbackIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Registers this object as the PurchasesUpdatedListener; pending purchases are allowed,
		// and addOwned leaves them out until they are paid.
		m_BillingClient = BillingClient.newBuilder(m_Activity).setListener(this).enablePendingPurchases().build();
	}

	@Override
	public void onDestroy()
	{
		m_BillingClient.endConnection();
	}

	/** Runs the request now if the store is connected, or once it is. */
	private synchronized void execute(Request request)
	{
		// When the client is ready, the request runs on the caller's thread while the lock is
		// held.
		if (m_BillingClient.isReady())
		{
			request.run();
			return;
		}
		m_Waiting.add(request);
		// Only the first queued request starts a connection, and the later ones wait for the same
		// onBillingSetupFinished: three calls while disconnected give one startConnection and
		// three runs.
		if (m_Waiting.size() == 1)
		{
			m_BillingClient.startConnection(this);
		}
	}

	@Override
	public synchronized void onBillingSetupFinished(BillingResult result)
	{
		// Every waiting request either runs or gets the setup's error code, and the list is then
		// cleared, so no request runs twice.
		for (Request request : m_Waiting)
		{
			if (result.getResponseCode() == BillingResponseCode.OK)
			{
				request.run();
			}
			else
			{
				request.answer(result.getResponseCode(), null);
			}
		}
		m_Waiting.clear();
	}

	@Override
	public void onBillingServiceDisconnected()
	{
		// the next request connects again
	}

	/** Adds the paid ones of purchases (a pending purchase is not owned yet); returns their product ids. */
	private static String[] addOwned(Map<String, Purchase> owned, List<Purchase> purchases)
	{
		ArrayList<String> skus = new ArrayList<String>();
		for (Purchase purchase : purchases)
		{
			// Pending and unspecified states are skipped, so such purchases are neither owned nor
			// returned.
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
			{
				continue;
			}
			// One purchase can carry several products, and each id maps to the same Purchase,
			// whose token consume uses: a purchase with products [x, y] adds x and y and returns
			// [x, y].
			for (String sku : purchase.getProducts())
			{
				owned.put(sku, purchase);
				skus.add(sku);
			}
		}
		return skus.toArray(new String[0]);
	}

	private static SkuInfo toSkuInfo(ProductDetails details)
	{
		SkuInfo info = new SkuInfo();
		info.m_Sku = details.getProductId();
		info.m_Title = details.getTitle();
		info.m_Description = details.getDescription();
		// The price comes from the one-time offer, because every query asks for in-app products.
		info.m_Price = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
		return info;
	}

	@Override
	public void querySkuInfo(String sku, int callbackIndex)
	{
		execute(new DetailsRequest(callbackIndex, new String[] { sku })
		{
			void onDetails(ProductDetails[] details)
			{
				// A single asked id gives a one-element array, so details[0] is that product.
				answer(BillingResponseCode.OK, toSkuInfo(details[0]));
			}
		});
	}

	@Override
	public void querySkuListInfo(String[] sku, int callbackIndex)
	{
		execute(new DetailsRequest(callbackIndex, sku)
		{
			void onDetails(ProductDetails[] details)
			{
				// Same length and order as the asked ids, as DetailsRequest hands them on.
				SkuInfo[] infos = new SkuInfo[details.length];
				for (int i = 0; i < details.length; i++)
				{
					infos[i] = toSkuInfo(details[i]);
				}
				answer(BillingResponseCode.OK, infos);
			}
		});
	}

	@Override
	public void queryInventory(int callbackIndex)
	{
		execute(new OwnedRequest(callbackIndex)
		{
			void onOwned()
			{
				// Answers every owned product id, in no set order.
				answer(BillingResponseCode.OK, m_Owned.keySet().toArray(new String[0]));
			}
		});
	}

	/** The answer comes from onPurchasesUpdated. */
	@Override
	public void purchase(String sku, final String hash, int callbackIndex)
	{
		execute(new DetailsRequest(callbackIndex, new String[] { sku })
		{
			void onDetails(ProductDetails[] details)
			{
				// The engine's hash is passed as the flow's account id.
				BillingFlowParams params = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details[0]).build()))
						.setObfuscatedAccountId(hash)
						.build();
				// Stored before launching, so the update that follows finds the index to report
				// to.
				m_PurchaseCallbackIndex = m_CallbackIndex;
				BillingResult result = m_BillingClient.launchBillingFlow(m_Activity, params);
				if (result.getResponseCode() != BillingResponseCode.OK)
				{
					// On a launch error the index is cleared and the error is answered here, so a
					// later update does not report to this callback.
					m_PurchaseCallbackIndex = -1;
					answer(result.getResponseCode(), null);
				}
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
	{
		// Stays null unless the update succeeded, so a cancel or error reaches the engine with its
		// code and no ids.
		String[] bought = null;
		if (result.getResponseCode() == BillingResponseCode.OK)
		{
			// Paid purchases join m_Owned and become the bought ids; a purchase that is only
			// pending is reported with OK and an empty array.
			bought = addOwned(m_Owned, purchases);
		}
		// an update without a purchase of the engine (a pending one that got paid) only changes what is owned
		if (m_PurchaseCallbackIndex != -1)
		{
			JniLib.onRequestCompleted(m_PurchaseCallbackIndex, result.getResponseCode(), bought);
			// Cleared after reporting, so each launched purchase is answered once.
			m_PurchaseCallbackIndex = -1;
		}
	}

	@Override
	public void isPurchased(final String sku, int callbackIndex)
	{
		execute(new OwnedRequest(callbackIndex)
		{
			void onOwned()
			{
				// The asynchronous form refreshes m_Owned first; the synchronous isPurchased below
				// reads the map as it was last refreshed.
				answer(BillingResponseCode.OK, Boolean.valueOf(m_Owned.containsKey(sku)));
			}
		});
	}

	@Override
	public boolean isPurchased(String sku)
	{
		// No store call is made: the answer is only as fresh as the last refresh or purchase
		// update, and false before either.
		return m_Owned.containsKey(sku);
	}

	@Override
	public void consume(final String sku, int callbackIndex)
	{
		execute(new OwnedRequest(callbackIndex)
		{
			void onOwned()
			{
				// m_Owned was just refreshed, so the purchase token is current; an id that is not
				// owned answers ITEM_NOT_OWNED without calling the store.
				Purchase purchase = m_Owned.get(sku);
				if (purchase == null)
				{
					answer(BillingResponseCode.ITEM_NOT_OWNED, null);
					return;
				}
				m_BillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener()
				{
					public void onConsumeResponse(BillingResult result, String purchaseToken)
					{
						if (result.getResponseCode() == BillingResponseCode.OK)
						{
							// Removed only on success, so a failed consume leaves the product
							// owned and isPurchased true.
							m_Owned.remove(sku);
						}
						// The product id is the data on success and on failure alike.
						answer(result.getResponseCode(), sku);
					}
				});
			}
		});
	}

	/** Runs a DownloadFileToFileJob; header is its post data, isVideo a header stream. */
	@Override
	public void download(int callbackIndex, int progressCallbackIndex, String url, String header, String outputFile, boolean isVideo)
	{
		// Runs outside the billing connection, so it does not go through execute.
		new DownloadFileToFileJob(callbackIndex, progressCallbackIndex, url, header, outputFile, isVideo).Start();
	}
}
