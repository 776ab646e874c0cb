/*
 * Turns a billing response code into a message for the user. Several codes share one text, and the
 * raw code is appended so that a grouped or unknown case can still be told apart.
 */
package pl.melterel.template;

import android.content.Context;

import com.android.billingclient.api.BillingClient.BillingResponse;

/**
 * The text shown for a billing response code.
 */
public class BillingResponseDesc
{
  public static String getDesc(Context context, int responseCode)
  {
    int resId;
    switch (responseCode)
    {
      case BillingResponse.USER_CANCELED:
        resId = R.string.billing_user_canceled;
        break;
      case BillingResponse.SERVICE_DISCONNECTED:
      case BillingResponse.SERVICE_UNAVAILABLE:
        resId = R.string.billing_service_unavailable;
        break;
      case BillingResponse.BILLING_UNAVAILABLE:
      case BillingResponse.FEATURE_NOT_SUPPORTED:
        resId = R.string.billing_unavailable;
        break;
      case BillingResponse.ITEM_UNAVAILABLE:
        resId = R.string.billing_item_unavailable;
        break;
      case BillingResponse.ITEM_ALREADY_OWNED:
        resId = R.string.billing_item_already_owned;
        break;
      // Any code without its own case, such as an undocumented 99, gets the general error text.
      default:
        resId = R.string.billing_error;
    }
    // For example, an unknown code 99 gives the general error text followed by " (99)".
    return context.getString(resId) + " (" + responseCode + ")";
  }
}
