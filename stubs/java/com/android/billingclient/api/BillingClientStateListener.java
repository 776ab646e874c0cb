package com.android.billingclient.api;

/* Stand-in for the Play billing library (its old v1 API): see BillingClient. */
public interface BillingClientStateListener
{
  void onBillingSetupFinished(int responseCode);

  void onBillingServiceDisconnected();
}
