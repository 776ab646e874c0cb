package com.android.billingclient.api;

import java.util.List;

/* Stand-in for the Play billing library (its old v1 API): see BillingClient. */
public interface SkuDetailsResponseListener
{
  void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
