/*
 * Stores the JSON and signature unparsed, unlike the library's Purchase, which parses the JSON
 * when built.
 */
package com.android.billingclient.api;

import java.util.List;

/* Stand-in for the Play billing library (its old v1 API): see BillingClient. */
public class Purchase
{
  private final String originalJson, signature;

  public Purchase(String originalJson, String signature)
  {
    this.originalJson = originalJson;
    this.signature = signature;
  }

  public String getOriginalJson()
  {
    return originalJson;
  }

  public String getSignature()
  {
    return signature;
  }

  public static class PurchasesResult
  {
    private final int responseCode;
    private final List<Purchase> purchases;

    PurchasesResult(int responseCode, List<Purchase> purchases)
    {
      this.responseCode = responseCode;
      this.purchases = purchases;
    }

    public int getResponseCode()
    {
      return responseCode;
    }

    public List<Purchase> getPurchasesList()
    {
      return purchases;
    }
  }
}
