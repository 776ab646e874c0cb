package pl.melterel.template;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Usage statistics: events of the current session are kept in a file until they are sent to the
 * publisher's server.
 */
public class Stat
{
  private static final Stat instance = new Stat();
  private static final int evActivityStarted = 20, evActivityStopped = 21;
  /**
   * Empty until open is called, so events added before that carry an empty session.
   */
  private String session = "";

  public static Stat getInstance()
  {
    return instance;
  }

  private File getFile()
  {
    return new File(ProdManager.getInstance().getFilesDir(), "stat.txt");
  }

  /**
   * Starts a new session; the events added from now on belong to it.
   */
  public void open()
  {
    session = UUID.randomUUID().toString();
  }

  /**
   * Synchronized with sendAsync so the file is not appended to while it is read or trimmed.
   */
  public synchronized void add(int event, String info)
  {
    try (FileWriter out = new FileWriter(getFile(), true))
    {
      // One tab-separated line per event: session, time in ms, event code, info.
      out.write(session + "\t" + System.currentTimeMillis() + "\t" + event + "\t" + info + "\n");
    }
    catch (IOException e)
    {
      // statistics are not worth a failure
    }
  }

  public void activityStarted()
  {
    add(evActivityStarted, "");
  }

  public void activityStopped()
  {
    add(evActivityStopped, "");
  }

  /**
   * Sends the events kept so far; once the server has them they are removed.
   */
  public void sendAsync(final TaskListener listener)
  {
    final String data;
    synchronized (this)
    {
      try
      {
        data = getFile().exists() ? new String(Files.readAllBytes(getFile().toPath()), StandardCharsets.UTF_8) : "";
      }
      catch (IOException e)
      {
        listener.onError(14, e.getMessage());
        return;
      }
    }
    // With nothing kept, the listener finishes at once and no request is made.
    if (data.equals(""))
    {
      listener.onFinished();
      return;
    }
    ProdManager.getInstance().postAsync(ProdManager.getInstance().getServerUrl("stat"), new TaskListener(listener)
    {
      @Override
      public void onFinished()
      {
        synchronized (Stat.this)
        {
          try
          {
            String now = new String(Files.readAllBytes(getFile().toPath()), StandardCharsets.UTF_8);
            // Only the sent part is cut off, so lines added during the post stay for the next
            // send. For example, with 120 chars sent and 150 now, the last 30 remain.
            Files.write(getFile().toPath(), now.substring(data.length()).getBytes(StandardCharsets.UTF_8));
          }
          catch (IOException e)
          {
            // If trimming fails, the whole file is removed, including any events added since the
            // read.
            getFile().delete();
          }
        }
        // The wrapped listener hears of the finish only after the file is trimmed.
        super.onFinished();
      }
    }, true, "udid", AppPref.getInstance().getUdid(), "data", data);
  }
}
