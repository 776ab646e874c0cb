/*
 * Reads the app's fixed settings from its resources, so each call returns the value built into the
 * app rather than a stored user choice.
 */
package pl.melterel.template;

import android.content.res.Resources;

/**
 * The app's settings, kept in res/values/config.xml.
 */
public class AppConfig
{
  /**
   * Resolves the resources on each call through the application context, so it works only after
   * CustomApplication.onCreate has set that context.
   */
  private static Resources res()
  {
    return CustomApplication.getContext().getResources();
  }

  public static int getStartupColor()
  {
    // The null theme resolves the color without any theme attributes.
    return res().getColor(R.color.startup, null);
  }

  public static boolean isPushEnabled()
  {
    return res().getBoolean(R.bool.push_enabled);
  }

  public static boolean isSubscriptionEnabled()
  {
    return res().getBoolean(R.bool.subscription_enabled);
  }

  public static String getSubscriptionProductId()
  {
    return res().getString(R.string.subscription_product_id);
  }

  public static String getSenderId()
  {
    return res().getString(R.string.sender_id);
  }

  public static String getAppName()
  {
    return res().getString(R.string.app_name);
  }

  public static String getServerUrl()
  {
    return res().getString(R.string.server_url);
  }

  public static String getPurchaseUrl()
  {
    return res().getString(R.string.purchase_url);
  }
}
