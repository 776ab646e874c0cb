package pl.melterel.template;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's stored preferences.
 */
public class AppPref
{
  private static AppPref instance;

  public static synchronized AppPref getInstance()
  {
    if (instance == null)
      instance = new AppPref();
    return instance;
  }

  private SharedPreferences prefs()
  {
    // All preferences share the private file "app"; each key below must stay unique within it.
    return CustomApplication.getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
  }

  public boolean getRegistrationIdSent()
  {
    return prefs().getBoolean("registrationIdSent", false);
  }

  public void setRegistrationIdSent(boolean sent)
  {
    prefs().edit().putBoolean("registrationIdSent", sent).apply();
  }

  /**
   * True until the thumbnails of the issues have been deleted once after installing.
   */
  public boolean getDeleteThumbs()
  {
    return prefs().getBoolean("deleteThumbs", true);
  }

  public void setDeleteThumbs(boolean delete)
  {
    prefs().edit().putBoolean("deleteThumbs", delete).apply();
  }

  /**
   * The device's identifier, made on first use.
   */
  public synchronized String getUdid()
  {
    // Synchronized so two first calls cannot each make and store a different identifier; apply
    // updates the in-memory value at once, so the next call reads it back.
    String udid = prefs().getString("udid", "");
    if (udid.equals(""))
    {
      udid = UUID.randomUUID().toString();
      prefs().edit().putString("udid", udid).apply();
    }
    return udid;
  }

  public String getEmail()
  {
    return prefs().getString("email", "");
  }

  /**
   * The reader's text size step, 0 to 4; 2 is the default.
   */
  public int getTextSize()
  {
    // Used as an index into ArtScrollView's five zoom steps; that class clamps to 0..4 before
    // storing.
    return prefs().getInt("textSize", 2);
  }

  public void setTextSize(int size)
  {
    prefs().edit().putInt("textSize", size).apply();
  }
}
