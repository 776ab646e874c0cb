package com.google.android.gcm;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the GCM client library: every device is supported, and register keeps a new id
 * that getRegistrationId returns from then on, as the push service would after registering.
 */
public final class GCMRegistrar
{
  private static final String PREFS = "gcm", KEY = "regId";

  public static void checkDevice(Context context)
  {
  }

  public static String getRegistrationId(Context context)
  {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
  }

  public static void register(Context context, String... senderIds)
  {
    // Stores the id at once and never calls onRegistered, unlike the real asynchronous
    // registration.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, senderIds[0] + ":" + UUID.randomUUID()).apply();
  }
}
