// Stands in for Play Billing (com.android.billingclient:billing), which is not served here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A connection to the store (StandInPlayStore). Every answer is posted to the main looper.
 */
public class BillingClient
{
	public interface BillingResponseCode
	{
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_UNAVAILABLE = 4;
		int ITEM_NOT_OWNED = 8;
	}

	public interface ProductType
	{
		String INAPP = "inapp";
	}

	public static class Builder
	{
		private PurchasesUpdatedListener m_Listener;

		public Builder setListener(PurchasesUpdatedListener listener) { m_Listener = listener; return this; }
		public Builder enablePendingPurchases() { return this; }
		/**
		 * Builds even with no listener set in this stub; Play Billing's build throws
		 * IllegalArgumentException then.
		 */
		public BillingClient build() { return new BillingClient(m_Listener); }
	}

	private final PurchasesUpdatedListener m_Listener;
	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private volatile boolean m_Ready = false;

	private BillingClient(PurchasesUpdatedListener listener)
	{
		m_Listener = listener;
	}

	public static Builder newBuilder(Context context)
	{
		// The context is ignored here.
		return new Builder();
	}

	public boolean isReady()
	{
		return m_Ready;
	}

	public void startConnection(final BillingClientStateListener listener)
	{
		m_Handler.post(new Runnable()
		{
			public void run()
			{
				m_Ready = true;
				// Setup always answers OK here, and onBillingServiceDisconnected is never called.
				listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
			}
		});
	}

	public void endConnection()
	{
		m_Ready = false;
	}

	public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener listener)
	{
		m_Handler.post(new Runnable()
		{
			public void run()
			{
				List<ProductDetails> details = new ArrayList<ProductDetails>();
				for (QueryProductDetailsParams.Product product : params.m_Products)
				{
					ProductDetails productDetails = StandInPlayStore.product(product.m_ProductId);
					if (productDetails != null)
						details.add(productDetails);
				}
				listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
			}
		});
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener)
	{
		m_Handler.post(new Runnable()
		{
			public void run()
			{
				listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), StandInPlayStore.purchases());
			}
		});
	}

	/** The flow ends cancelled unless a test asked StandInPlayStore to complete the next purchase. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		// The activity is ignored and no purchase screen shows here, nor is isReady checked; Play
		// Billing answers SERVICE_DISCONNECTED on a client that is not connected.
		final Purchase purchase = StandInPlayStore.buy(params.m_ProductDetails.getProductId());
		m_Handler.post(new Runnable()
		{
			public void run()
			{
				if (purchase == null)
					m_Listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
				else
					m_Listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
			}
		});
		return new BillingResult(BillingResponseCode.OK);
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener)
	{
		m_Handler.post(new Runnable()
		{
			public void run()
			{
				int code = StandInPlayStore.consume(params.m_PurchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
				listener.onConsumeResponse(new BillingResult(code), params.m_PurchaseToken);
			}
		});
	}
}
