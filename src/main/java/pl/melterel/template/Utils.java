/*
 * Small app-wide helpers: immersive full screen, a printable version string, and one shared
 * progress dialog.
 */
package pl.melterel.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

public class Utils
{
  /**
   * Set at start from the screen's smallest width (600 dp or more is a tablet).
   */
  public static boolean isTablet;

  public static void setFullScreen(Activity activity)
  {
    // Hides the status and navigation bars; the sticky immersive flag lets a swipe show them for a
    // moment without leaving the mode, and the stable layout keeps the content from resizing when
    // they appear.
    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  public static String getFullVersion(Context context)
  {
    try
    {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // Gives the name, then the code in brackets, such as "1.2 (12)"; the result is empty when
      // the package is not found.
      return info.versionName + " (" + info.versionCode + ")";
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return "";
    }
  }

  /**
   * One busy indicator for the whole app, shown over the given activity.
   */
  public static class Busy
  {
    private static ProgressDialog dialog;

    public static void show(Activity activity, String title)
    {
      // Closes any earlier dialog first, so at most one is open.
      hide();
      dialog = new ProgressDialog(activity);
      dialog.setMessage(title);
      // Back cannot close it, so each show needs a hide.
      dialog.setCancelable(false);
      dialog.show();
    }

    public static void hide()
    {
      if (dialog != null)
      {
        if (dialog.isShowing())
          dialog.dismiss();
        dialog = null;
      }
    }
  }
}
