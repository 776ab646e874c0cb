package com.android.billingclient.api;

/* Stand-in for the Play billing library (its old v1 API): see BillingClient. */
public class SkuDetails
{
  private final String sku, price;

  /**
   * Takes sku and price directly, not the library's JSON string.
   */
  public SkuDetails(String sku, String price)
  {
    this.sku = sku;
    this.price = price;
  }

  public String getSku()
  {
    return sku;
  }

  public String getPrice()
  {
    return price;
  }
}
