/*
 * Keeps one ready flag, set by startConnection and cleared by endConnection; while it is clear,
 * queries and flows report SERVICE_DISCONNECTED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for the Play billing library's client (its old v1 API). It answers unpaid: the
 * connection succeeds, no purchase is owned, no product is known and a billing flow buys nothing.
 * A purchase can only come from a caller handing it to the listener itself.
 */
public class BillingClient
{
  public static final class BillingResponse
  {
    public static final int FEATURE_NOT_SUPPORTED = -2, SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1,
        SERVICE_UNAVAILABLE = 2, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ERROR = 6,
        ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
  }

  public static final class SkuType
  {
    public static final String INAPP = "inapp", SUBS = "subs";
  }

  public static final class Builder
  {
    private final Context context;
    private PurchasesUpdatedListener listener;

    Builder(Context context)
    {
      this.context = context;
    }

    public Builder setListener(PurchasesUpdatedListener listener)
    {
      this.listener = listener;
      return this;
    }

    public BillingClient build()
    {
      return new BillingClient(listener);
    }
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final PurchasesUpdatedListener listener;
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener listener)
  {
    this.listener = listener;
  }

  public static Builder newBuilder(Context context)
  {
    return new Builder(context);
  }

  public void startConnection(final BillingClientStateListener stateListener)
  {
    ready = true;
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
      }
    });
  }

  public void endConnection()
  {
    ready = false;
  }

  public int launchBillingFlow(Activity activity, BillingFlowParams params)
  {
    // When connected, this returns ITEM_UNAVAILABLE and opens nothing, unlike the library, which
    // shows the purchase screen.
    return ready ? BillingResponse.ITEM_UNAVAILABLE : BillingResponse.SERVICE_DISCONNECTED;
  }

  public Purchase.PurchasesResult queryPurchases(String skuType)
  {
    return new Purchase.PurchasesResult(ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED, new ArrayList<Purchase>());
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener)
  {
    final int code = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        responseListener.onSkuDetailsResponse(code, new ArrayList<SkuDetails>());
      }
    });
  }
}
