package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/** Stand-in for the support library's AppCompatActivity: the platform Activity with its own action bar. */
public class AppCompatActivity extends Activity
{
  public void setSupportActionBar(Toolbar toolbar)
  {
    setActionBar(toolbar);
  }

  public ActionBar getSupportActionBar()
  {
    // Wraps anew on each call, unlike AppCompat's single cached bar.
    return getActionBar() == null ? null : new ActionBar(getActionBar());
  }
}
