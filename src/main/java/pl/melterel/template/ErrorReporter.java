/*
 * Installs a crash hook that saves each stack trace as a timestamped text file in an "errors"
 * folder under the product manager's files directory. Later, sendAsync posts all saved reports
 * together with the device's udid and deletes them once the post succeeds.
 */
package pl.melterel.template;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps a report of each crash in a file and sends the reports to the publisher's server at the
 * next start.
 */
public class ErrorReporter
{
  private static final ErrorReporter instance = new ErrorReporter();

  public static ErrorReporter getInstance()
  {
    return instance;
  }

  private File getDir()
  {
    // Creates the folder on each call, so both writing and listing find it.
    File dir = new File(ProdManager.getInstance().getFilesDir(), "errors");
    dir.mkdirs();
    return dir;
  }

  /**
   * Writes the report of an uncaught exception before the usual handler ends the app.
   */
  public void install()
  {
    // Keeps the handler that was installed before, so the normal crash handling still runs after
    // the report is saved.
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
    {
      @Override
      public void uncaughtException(Thread thread, Throwable error)
      {
        StringWriter report = new StringWriter();
        error.printStackTrace(new PrintWriter(report));
        try
        {
          // Naming the file by the current time in milliseconds keeps separate crashes in separate
          // files.
          Files.write(new File(getDir(), System.currentTimeMillis() + ".txt").toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
          // nothing more can be done while crashing
        }
        if (previous != null)
          previous.uncaughtException(thread, error);
      }
    });
  }

  public void sendAsync(final TaskListener listener)
  {
    // Lists the reports once; only these files are deleted after sending, so a report written
    // meanwhile waits for the next start.
    final File[] files = getDir().listFiles();
    if (files == null || files.length == 0)
    {
      listener.onFinished();
      return;
    }
    StringBuilder data = new StringBuilder();
    try
    {
      for (File file : files)
        data.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).append("\n");
    }
    catch (IOException e)
    {
      // A report that cannot be read stops the whole send with error 14, and all the files are
      // kept.
      listener.onError(14, e.getMessage());
      return;
    }
    ProdManager.getInstance().postAsync(ProdManager.getInstance().getServerUrl("errors"), new TaskListener(listener)
    {
      @Override
      public void onFinished()
      {
        // Deletes the files only once the post has finished, so reports from a failed send stay
        // for the next attempt.
        for (File file : files)
          file.delete();
        super.onFinished();
      }
    }, true, "udid", AppPref.getInstance().getUdid(), "data", data.toString());
  }
}
