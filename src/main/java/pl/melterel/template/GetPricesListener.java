/*
 * Receives either the billing product details or an error code with its message.
 */
package pl.melterel.template;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface GetPricesListener
{
  void onFinished(List<SkuDetails> skuDetailsList);

  void onError(int error, String errorMessage);
}
