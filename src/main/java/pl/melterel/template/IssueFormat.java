package pl.melterel.template;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * One format of an issue as a file on this device: its status, its download (with progress and
 * cancel), its update when the server has a newer version, and its deletion. A PDF is ready once
 * downloaded; EpubFormat also unpacks what it downloads.
 */
public class IssueFormat
{
  protected final IssueManager issue;
  protected final String name;
  private int size;
  private long serverVersion;
  private volatile IssueFormatStatus status;
  private IssueFormatStatus statusBefore;
  private int progress;
  private FileLoadTask task;

  IssueFormat(IssueManager issue, String name)
  {
    this.issue = issue;
    this.name = name;
    // Any stored version above 0 means the file is on the device; delete stores 0.
    status = issue.getState(name) > 0 ? readyStatus() : IssueFormatStatus.fstNoData;
  }

  void setServerInfo(int size, long version)
  {
    this.size = size;
    serverVersion = version;
  }

  public IssueFormatStatus getStatus()
  {
    return status;
  }

  public int getProgress()
  {
    return progress;
  }

  public boolean hasUpdate()
  {
    // True only when the server's version is newer than the one stored at the last successful
    // download.
    return (status == IssueFormatStatus.fstReady || status == IssueFormatStatus.fstDownloaded)
        && serverVersion > issue.getState(name);
  }

  public File getFile()
  {
    return new File(issue.getDir(), name);
  }

  protected IssueFormatStatus readyStatus()
  {
    return IssueFormatStatus.fstDownloaded;
  }

  /**
   * Puts the downloaded file in place; runs in the background.
   */
  protected void prepare(File downloaded) throws IOException
  {
    // A rename within the issue's folder; nothing is copied.
    if (!downloaded.renameTo(getFile()))
      throw new IOException(getFile().getPath());
  }

  /**
   * Removes the format's files; runs on the calling thread.
   */
  protected void deleteFiles()
  {
    getFile().delete();
  }

  private void setStatus(IssueFormatStatus status)
  {
    this.status = status;
    issue.statusChanged();
  }

  /**
   * Downloads (or updates) the format, then prepares it; a failed or cancelled download leaves
   * the format as it was.
   */
  public void download(final TaskListener listener)
  {
    // Kept so a failed or cancelled download returns to it, e.g. fstReady when an update fails.
    statusBefore = status;
    progress = 0;
    setStatus(IssueFormatStatus.fstDownloading);
    // Downloads into a ".part" file so the file in use is not overwritten partway.
    final File part = new File(issue.getDir(), name + ".part");
    task = new FileLoadTask("GET", issue.getFileUrl(name), part.getPath(), null, false);
    task.setMaxProgress(size);
    task.setFileLoadTaskListener(new TaskListener(listener)
    {
      @Override
      public void onProgress(int loaded, int max)
      {
        // Multiplied as a long so large sizes do not overflow, e.g. 1,500,000 of 3,000,000 bytes
        // gives 50.
        progress = (int)(loaded * 100L / max);
        issue.progressChanged();
      }

      @Override
      public void onFinished()
      {
        task = null;
        setStatus(IssueFormatStatus.fstPreparing);
        new AsyncTask<Void, Void, Exception>()
        {
          @Override
          protected Exception doInBackground(Void... voids)
          {
            try
            {
              prepare(part);
              return null;
            }
            catch (IOException e)
            {
              return e;
            }
          }

          @Override
          protected void onPostExecute(Exception e)
          {
            // Deleted only after prepare, since EpubFormat unpacks from it; after a successful
            // rename it is already gone.
            part.delete();
            // A failure to prepare goes through onError, which restores the status from before the
            // download.
            if (e == null)
            {
              // Stored before the status changes, so hasUpdate already compares against the new
              // version.
              issue.setState(name, serverVersion);
              setStatus(readyStatus());
              if (listener != null)
                listener.onFinished();
            }
            else
              onError(16, e.getMessage());
          }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }

      @Override
      public void onError(int error, String errorMessage)
      {
        task = null;
        setStatus(statusBefore);
        super.onError(error, errorMessage);
      }

      @Override
      public void onCanceled()
      {
        task = null;
        setStatus(statusBefore);
        issue.canceled();
        super.onCanceled();
      }
    });
    // Added last, so downloads run one at a time in the order they were asked for.
    AsyncTaskQueue.getLoadInstance().addTask(task, false);
  }

  public void cancel()
  {
    if (task != null)
      task.cancel();
  }

  public void delete()
  {
    deleteFiles();
    // 0 marks the format as not downloaded, so the next constructor gives fstNoData.
    issue.setState(name, 0);
    setStatus(IssueFormatStatus.fstNoData);
  }
}
