package pl.melterel.template;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesResultListener
{
  /**
   * The store's purchases were verified by the server.
   */
  void onPurchasesFinished(int responseCode, List<Purchase> purchases);

  void onPurchasesError(int error, String errorMessage);
}
