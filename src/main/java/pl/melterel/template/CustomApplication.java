package pl.melterel.template;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * The app's Application: sets up what every screen needs before MainActivity starts, and holds
 * the global flags.
 */
public class CustomApplication extends Application
{
  private static CustomApplication instance;
  private static volatile boolean terminating;
  private static volatile boolean dataLoaded;

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set first; the calls below, and AppConfig and AppPref, reach the app through getContext.
    instance = this;
    // A smallest width of 600dp counts as a tablet; this does not change with rotation.
    Utils.isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
    ErrorReporter.getInstance().install();
    PurchaseManager.getInstance().init();
  }

  public static Context getContext()
  {
    return instance;
  }

  public static void setTerminating(boolean value)
  {
    terminating = value;
  }

  public static void setDataLoaded(boolean value)
  {
    dataLoaded = value;
  }

  public static boolean isDataLoaded()
  {
    return dataLoaded;
  }

  /**
   * Starts the app again from its start screen, e.g. when its data was lost with the process.
   */
  public static void restart()
  {
    Intent intent = new Intent(instance, MainActivity.class);
    // Clears the whole task so no screen that depends on lost data stays on the back stack.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    instance.startActivity(intent);
  }
}
