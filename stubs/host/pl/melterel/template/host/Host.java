package pl.melterel.template.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device that hosts the app under Robolectric: it starts the publisher's server
 * stand-in, starts the activities that the app asks for and ends the ones it finishes, runs the
 * main looper while background work goes on, and reads and clicks what the screen shows.
 */
public class Host
{
  private static PublisherServer server;
  private static final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
  /** Intents that no activity of the app takes, such as a PDF handed to the system's viewer. */
  public static final List<Intent> outside = new ArrayList<>();

  public static synchronized PublisherServer startServer() throws Exception
  {
    if (server == null)
    {
      server = new PublisherServer(new File(System.getProperty("issues", "stubs/issues")));
      server.start();
    }
    return server;
  }

  public static <T extends Activity> T launch(Class<T> type, Intent intent)
  {
    // The native graphics library sets itself up on first use; done here on the main thread, so
    // that the app's background threads find it ready.
    Bitmap warm = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    warm.copyPixelsToBuffer(java.nio.IntBuffer.allocate(4));
    java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
    warm.compress(Bitmap.CompressFormat.PNG, 100, png);
    android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
    stack.clear();
    outside.clear();
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    stack.add(controller);
    return controller.get();
  }

  /** The screen goes off and on: the topmost activity stops, saves its state and comes back. */
  public static void screenOffAndOn()
  {
    stack.get(stack.size() - 1).pause().stop().saveInstanceState(new android.os.Bundle()).restart().resume();
    step();
  }

  public static Activity top()
  {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
  }

  /**
   * One turn of the device: runs what is due on the main looper, starts asked-for activities and
   * ends finished ones.
   */
  public static void step()
  {
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
    {
      if (intent.getComponent() == null)
      {
        outside.add(intent);
        continue;
      }
      try
      {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty())
          stack.get(stack.size() - 1).pause();
        stack.add(Robolectric.buildActivity(type, intent).setup());
      }
      catch (ClassNotFoundException e)
      {
        throw new IllegalStateException(e);
      }
    }
    for (int i = stack.size() - 1; i >= 0; i--)
      if (stack.get(i).get().isFinishing())
      {
        ActivityController<? extends Activity> finished = stack.remove(i);
        finished.pause().stop().destroy();
        if (i == stack.size() && i > 0)
          stack.get(i - 1).resume();
      }
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static void waitFor(String what, BooleanSupplier done)
  {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what + "; the screen shows:\n" + screenText());
      turn();
    }
    step();
  }

  /** Lets the app run for a while, e.g. for delays that it sets itself. */
  public static void run(long millis)
  {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end)
      turn();
  }

  /** Ten milliseconds of the device's time, as they pass for the app's background work too. */
  private static void turn()
  {
    step();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
    sleep(10);
  }

  private static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  /** The windows on the screen, the topmost last. */
  public static List<View> windows()
  {
    List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    return new ArrayList<>(views);
  }

  private static View topWindow()
  {
    List<View> windows = windows();
    return windows.get(windows.size() - 1);
  }

  /** The shown views of a window, the window first. */
  private static List<View> shown(View window)
  {
    List<View> views = new ArrayList<>();
    collect(window, views);
    return views;
  }

  private static void collect(View view, List<View> out)
  {
    if (!view.isShown())
      return;
    out.add(view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
        collect(((ViewGroup)view).getChildAt(i), out);
  }

  /** The texts that the topmost window shows, a button's in brackets. */
  public static String screenText()
  {
    if (windows().isEmpty())
      return "";
    StringBuilder text = new StringBuilder();
    for (View view : shown(topWindow()))
      if (view instanceof android.webkit.WebView && ((android.webkit.WebView)view).getUrl() != null)
        text.append("(web page ").append(((android.webkit.WebView)view).getUrl()).append(")\n");
      else if (view instanceof TextView && ((TextView)view).getText().length() > 0)
        text.append(view instanceof Button ? "[" + ((TextView)view).getText() + "]" : ((TextView)view).getText()).append('\n');
    return text.toString();
  }

  /** The shown views with the given text or description, topmost window first. */
  public static List<View> find(String label)
  {
    List<View> found = new ArrayList<>();
    List<View> windows = windows();
    for (int w = windows.size() - 1; w >= 0; w--)
    {
      for (View view : shown(windows.get(w)))
        if ((view instanceof TextView && label.contentEquals(((TextView)view).getText()))
            || label.contentEquals(String.valueOf(view.getContentDescription())))
          found.add(view);
      if (!found.isEmpty())
        break;
    }
    return found;
  }

  /** Clicks the first shown view with the given text or description, or the card that shows it. */
  public static void click(String label)
  {
    List<View> found = find(label);
    if (found.isEmpty())
      throw new AssertionError("nothing shows \"" + label + "\"; the screen shows:\n" + screenText());
    View view = found.get(0);
    while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.AdapterView))
      view = (View)view.getParent();
    if (!view.isClickable() && view.getParent() instanceof android.widget.AdapterView)
    {
      android.widget.AdapterView<?> list = (android.widget.AdapterView<?>)view.getParent();
      int position = list.getPositionForView(view);
      list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }
    else
      view.performClick();
    step();
  }

  /** A finger's tap in the middle of the topmost window. */
  public static void tap()
  {
    View view = topWindow();
    long now = android.os.SystemClock.uptimeMillis();
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    step();
  }

  /** Types text into the first text field of the topmost window. */
  public static void type(String text)
  {
    for (View view : shown(topWindow()))
      if (view instanceof android.widget.EditText)
      {
        ((android.widget.EditText)view).setText(text);
        return;
      }
  }

  /** A tap on a link to url in the web page that the topmost window shows. */
  public static void followLink(String url)
  {
    for (View view : shown(topWindow()))
      if (view instanceof android.webkit.WebView && !shadowOf((android.webkit.WebView)view).getWebViewClient()
          .shouldOverrideUrlLoading((android.webkit.WebView)view, url))
        ((android.webkit.WebView)view).loadUrl(url);
    step();
  }

  public static void savePng(File file) throws IOException
  {
    View view = topWindow();
    Bitmap bmp = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bmp));
    try (FileOutputStream out = new FileOutputStream(file))
    {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
