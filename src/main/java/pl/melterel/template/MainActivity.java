/*
 * Startup screen that shows a logo and runs a chain of asynchronous steps before opening
 * IssueListActivity. onCreate sets full-screen flags, records the start time, opens statistics,
 * checks push support and sets up purchases; the first callback from that setup, success or error,
 * starts the full data load. After prices load, statistics and error reports are sent, push
 * registration runs if needed, thumbs may be deleted in the background, and a delayed handler
 * message opens the list. The terminating flag, set by Back, stops each step from moving on, and
 * canDisplay with loadFailed defers error alerts while the activity's state is saved.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gcm.GCMRegistrar;

import java.util.Date;

public class MainActivity extends Activity
{
  private static final String TAG = "MainActivity";

  /**
   * Static nested handler holding an explicit activity reference; message 1 opens the issue list
   * unless Back has been pressed meanwhile.
   */
  private static class MainHandler extends Handler
  {
    private MainActivity activity;

    public MainHandler(MainActivity activity)
    {
      this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case 1:
          if (!activity.terminating)
            activity.doStartIssuesActivity();
          break;
      }
    }
  }

  private MainHandler handler = new MainHandler(this);
  /**
   * Makes sure loading starts only once, even if the purchase setup calls back more than once.
   */
  private boolean setupPurchaseDone;
  private boolean terminating;
  /**
   * Set once finish() has been called; Back is ignored after that.
   */
  private boolean finished;
  private boolean canDisplay = true;
  private boolean loadFailed;
  private boolean gcmSupported;
  /**
   * Start time in milliseconds, used to keep the logo up for a minimum time.
   */
  private long startTime;
  private ImageView imgLogo;
  private RelativeLayout layMain;


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Both application flags are cleared at each launch of this screen, so a terminating state
    // from an earlier exit does not carry over.
    CustomApplication.setTerminating(false);
    CustomApplication.setDataLoaded(false);

    super.onCreate(savedInstanceState);

    // Window features must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.first);

    View decorView = getWindow().getDecorView();
    int uiOptions = decorView.getSystemUiVisibility();
    // From JELLY_BEAN_MR2 the immersive, fullscreen and hide-navigation flags are added, and from
    // JELLY_BEAN the layout flags as well, so newer versions get both sets.
    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR2)
      uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN)
      uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    else
      uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    decorView.setSystemUiVisibility(uiOptions);

    startTime = (new Date()).getTime();

    layMain = ((RelativeLayout)(findViewById(R.id.layMainMain)));
    layMain.setBackgroundColor(AppConfig.getStartupColor());

    imgLogo = (ImageView)(findViewById(R.id.imgMainLogo));
    imgLogo.setImageResource(Utils.isTablet ? R.drawable.startup_logo_tablet : R.drawable.startup_logo_phone);

    Stat.getInstance().open();
    Stat.getInstance().add(10,"");

    try
    {
      // GCMRegistrar.checkDevice throws UnsupportedOperationException on a device that cannot use
      // GCM; gcmSupported then stays false and register skips push.
      GCMRegistrar.checkDevice(this);
      gcmSupported = true;
    }
    catch (UnsupportedOperationException e)
    {
      Log.d(TAG, "onCreate() /Exception: " + e.toString());
    }

    // Phones are held in portrait, while tablets may rotate.
    if (!Utils.isTablet)
      setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

    setupPurchases();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // After the state has been saved, dialogs must not be shown, so error alerts are suppressed
    // until onResume.
    canDisplay = false;
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onResume()
  {
    // Back on the screen, the state is no longer saved, so alerts can be shown again.
    canDisplay = true;
    super.onResume();
    // A load that failed while no alert could be shown is tried again.
    if (loadFailed)
    {
      loadFailed = false;
      startLoading();
    }
  }

  private void setupPurchases()
  {
    PurchaseManager.getInstance().setup(new TaskListener()
    {
      @Override
      public void onFinished()
      {
        // Success and error are handled alike: a failed purchase setup does not block loading.
        if (!terminating)
          if (!setupPurchaseDone)
            startLoading();
        setupPurchaseDone = true;
      }

      @Override
      public void onError(int error, String errorMessage)
      {
        if (!terminating)
          if (!setupPurchaseDone)
            startLoading();
        setupPurchaseDone = true;
      }
    });
  }

  private void startLoading()
  {
    // On a load error an alert offers retry or close. Retry restarts the load on the UI thread,
    // and close finishes the activity.
    ProdManager.getInstance().loadFullAsync(this, new ServerTaskListener()
    {
      @Override
      public void onLoadStepFinished(LoadStep step)
      {
        // Once prices are loaded the chain runs: send statistics, then errors, then register, then
        // delete thumbs, then open the list.
        if (step == LoadStep.lsPrices)
          if (!terminating)
            sendStat();
      }

      @Override
      public void onError(int error, String errorMessage)
      {
        if (!terminating)
        {
          if (canDisplay)
          {
            CustomAlert alert = new CustomAlert(MainActivity.this);
            alert.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
              @Override
              public void onDismiss(DialogInterface dialog)
              {
                // The positive button is the retry choice.
                if (((CustomAlert)dialog).getResult() == DialogInterface.BUTTON_POSITIVE)
                  runOnUiThread(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      startLoading();
                    }
                  });
                else
                {
                  finished = true;
                  finish();
                }
              }
            });
            alert.showAlert(errorMessage, getString(R.string.button_retry), getString(R.string.button_close_app), null);
          }
          else
            loadFailed = true;
        }
      }

      @Override
      public void onCanceled()
      {
        // onCanceled follows the cancelFullLoading call made in onBackPressed and ends the app
        // only if Back set terminating.
        if (terminating)
          endApplication();
      }
    });
  }

  private void sendStat()
  {
    // The outcome of sending statistics is ignored; both callbacks move on to sending error
    // reports.
    Stat.getInstance().sendAsync(new TaskListener()
    {
      @Override
      public void onFinished()
      {
        sendErrors();
      }

      @Override
      public void onError(int error, String errorMessage)
      {
        sendErrors();
      }
    });
  }

  private void sendErrors()
  {
    ErrorReporter.getInstance().sendAsync(new TaskListener()
    {
      @Override
      public void onFinished()
      {
        if (!terminating)
          register();
      }

      @Override
      public void onError(int error, String errorMessage)
      {
        if (!terminating)
          register();
      }
    });
  }

  /**
   * An empty registration id means the device is not registered yet: the sent flag is cleared and
   * registration with the sender id is requested. An existing id is sent to the server only if it
   * is not already marked as sent. Thumb deletion follows in every case.
   */
  private void register()
  {
    if (gcmSupported && AppConfig.isPushEnabled())
    {
      String regId = GCMRegistrar.getRegistrationId(this);
      if (regId.equals(""))
      {
        AppPref.getInstance().setRegistrationIdSent(false);
        GCMRegistrar.register(this, AppConfig.getSenderId());
      }
      else
      if (!AppPref.getInstance().getRegistrationIdSent())
        ProdManager.getInstance().sendRegistrationIdAsync(this, regId, null);
    }

    deleteThumbs();
  }

  /**
   * Deletion runs off the UI thread over every issue, and the preference is cleared afterwards so
   * it happens once.
   */
  private void deleteThumbs()
  {
    if (AppPref.getInstance().getDeleteThumbs())
    {
      new AsyncTask<Void, Void, Void>()
      {
        @Override
        protected Void doInBackground(Void... voids)
        {
          for (IssueManager issueMgr : ProdManager.getInstance().getIssueList())
            issueMgr.deleteThumbs();
          return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
          AppPref.getInstance().setDeleteThumbs(false);
          if (!terminating)
            startIssuesActivity();
        }
      }.execute();
    }
    else
      startIssuesActivity();
  }

  private void startIssuesActivity()
  {
    // keep the startup screen visible for at least one second
    long curTime = (new Date()).getTime();
    // Started 300 ms ago, the delay is 700 ms; after more than 1000 ms it is 0.
    long dly = Math.max(1000-(curTime-startTime), 0);
    handler.sendEmptyMessageDelayed(1, dly);
  }

  /**
   * Notification extras are passed on to the list, with a missing id read as 0; this activity
   * finishes, so Back from the list does not return to it.
   */
  private void doStartIssuesActivity()
  {
    Intent intent = new Intent();
    intent.setClass(this, IssueListActivity.class);
    intent.putExtra("notification_text", getIntent().getStringExtra("notification_text"));
    intent.putExtra("notification_id", getIntent().getIntExtra("notification_id", 0));
    startActivity(intent);
    finished = true;
    finish();
  }

  /**
   * The first Back marks the app as terminating and drops any pending message 1. A running full
   * load is cancelled and onCanceled then ends the app; otherwise it ends at once.
   */
  @Override
  public void onBackPressed()
  {
    if (!finished)
    {
      CustomApplication.setTerminating(true);
      terminating = true;
      handler.removeMessages(1);
      if (ProdManager.getInstance().isFullLoading())
        ProdManager.getInstance().cancelFullLoading();
      else
        endApplication();
    }
  }

  @Override
  public void onDetachedFromWindow()
  {
    // A window that is detached cannot show dialogs, so error alerts are deferred from here on.
    canDisplay = false;
    super.onDetachedFromWindow();
  }

  /**
   * Stops statistics and cancels queued async tasks before finishing.
   */
  private void endApplication()
  {
    Stat.getInstance().activityStopped();
    AsyncTaskQueue.cancelAll();
    finished = true;
    finish();
  }
}
