/*
 * Holds one issue: the fields filled from the server's list by update, an EPUB format, and a PDF
 * format only while the list names one. getState and setState keep long values under keys in one
 * Properties object. That object is loaded once in the constructor and saved to state.properties
 * in the issue's folder. getStatus combines the free and bought flags with whichever format is
 * busy to decide what the card offers. statusChanged, progressChanged and canceled tell the
 * registered listeners. genScaledPreview fetches the cover once through the load queue and scales
 * it off the main thread.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

/**
 * One issue of the list: what the server says of it, its formats on this device and their state,
 * kept in the issue's folder.
 */
public class IssueManager implements IssueListData
{
  /**
   * Names the issue's folder and server paths, and is the key that findIssueByGuid matches.
   */
  public final String guid;
  /**
   * These start empty, but update copies the attributes exactly as given, so a missing attribute
   * leaves null.
   */
  public String dateStr = "";
  public String title = "";
  public String text = "";
  public String productId = "";
  /**
   * Set by ProdManager.loadPrices, and only for issues still to be bought; it stays empty when the
   * store gives no price.
   */
  public String price = "";
  /**
   * free and bought are true only for the attribute value "1".
   */
  public boolean free;
  public boolean bought;
  public final EpubFormat ePubFormat;
  /**
   * Null while the server lists no PDF for the issue. It is kept across updates that still list
   * one, so the same object lives on through a reload.
   */
  private IssueFormat pdfFormat;
  /**
   * Null means there is no cover to fetch.
   */
  private String coverName;
  /**
   * Every read and write locks this object, and each write saves the whole set.
   */
  private final Properties state = new Properties();
  /**
   * Holds no duplicates. Notifications loop over a copy, so a listener may remove itself during
   * its callback.
   */
  private final ArrayList<IssueListDataListener> listeners = new ArrayList<>();

  IssueManager(String guid)
  {
    this.guid = guid;
    // A missing or unreadable file leaves the state empty, so every key reads 0.
    try (FileInputStream in = new FileInputStream(getStateFile()))
    {
      state.load(in);
    }
    catch (IOException e)
    {
      // a new issue has no state yet
    }
    ePubFormat = new EpubFormat(this, "issue.epub");
  }

  /**
   * Takes what the server's list says of the issue.
   */
  void update(Map<String, String> item)
  {
    dateStr = item.get("date");
    title = item.get("title");
    text = item.get("text");
    productId = item.get("productId");
    free = "1".equals(item.get("free"));
    bought = "1".equals(item.get("bought"));
    coverName = item.get("cover");
    // parseInt and parseLong throw on a missing or non-numeric size or version.
    // ProdManager.readIssueList lets that propagate to its caller, which reports a bad answer.
    ePubFormat.setServerInfo(Integer.parseInt(item.get("epubSize")), Long.parseLong(item.get("epubVersion")));
    // An update without a pdf attribute drops the PDF format. A later update that lists a PDF
    // again creates a new object.
    if (item.get("pdf") == null)
      pdfFormat = null;
    else
    {
      if (pdfFormat == null)
        pdfFormat = new IssueFormat(this, item.get("pdf"));
      pdfFormat.setServerInfo(Integer.parseInt(item.get("pdfSize")), Long.parseLong(item.get("pdfVersion")));
    }
    // Listeners are told after every update, even when nothing changed.
    statusChanged();
  }

  public File getDir()
  {
    // The folder is created on every call, so callers may write into it at once; the result of
    // mkdirs is not checked.
    File dir = new File(ProdManager.getInstance().getFilesDir(), "issues/" + guid);
    dir.mkdirs();
    return dir;
  }

  private File getStateFile()
  {
    return new File(getDir(), "state.properties");
  }

  String getFileUrl(String name)
  {
    // For example, guid g and name issue.epub give the server URL for file/g/issue.epub.
    return ProdManager.getInstance().getServerUrl("file/" + guid + "/" + name);
  }

  long getState(String key)
  {
    synchronized (state)
    {
      // An absent key reads as 0. A stored value that is not a number throws
      // NumberFormatException.
      return Long.parseLong(state.getProperty(key, "0"));
    }
  }

  void setState(String key, long value)
  {
    synchronized (state)
    {
      state.setProperty(key, Long.toString(value));
      try (FileOutputStream out = new FileOutputStream(getStateFile()))
      {
        state.store(out, null);
      }
      catch (IOException e)
      {
        // kept in memory until the next change is written
      }
    }
  }

  public void deleteThumbs()
  {
    ePubFormat.deleteThumbs();
  }

  /**
   * The PDF is reported only while it is downloading or preparing; otherwise the EPUB is reported.
   * If both are busy, the PDF is reported.
   */
  private IssueFormat getBusyFormat()
  {
    if (pdfFormat != null && (pdfFormat.getStatus() == IssueFormatStatus.fstDownloading || pdfFormat.getStatus() == IssueFormatStatus.fstPreparing))
      return pdfFormat;
    return ePubFormat;
  }

  /**
   * Cancels whichever format is downloading.
   */
  public void cancelDownload()
  {
    ePubFormat.cancel();
    if (pdfFormat != null)
      pdfFormat.cancel();
  }

  @Override
  public String getId()
  {
    return guid;
  }

  @Override
  public String getDate()
  {
    return dateStr;
  }

  @Override
  public String getTitle()
  {
    return title;
  }

  @Override
  public String getText()
  {
    return text;
  }

  @Override
  public String getPrice()
  {
    return price;
  }

  @Override
  public IssueStatus getStatus()
  {
    // Without the free or bought flag the issue is stNotPurchased, whatever files are on the
    // device. Otherwise, for example, a downloading PDF gives stDownloading, two idle formats give
    // stMultiFormat, and an EPUB-only issue with no data gives stPurchased.
    if (!free && !bought)
      return IssueStatus.stNotPurchased;
    switch (getBusyFormat().getStatus())
    {
      case fstDownloading:
        return IssueStatus.stDownloading;
      case fstPreparing:
        return IssueStatus.stPreparing;
      default:
        if (pdfFormat != null)
          return IssueStatus.stMultiFormat;
        return ePubFormat.getStatus() == IssueFormatStatus.fstNoData ? IssueStatus.stPurchased : IssueStatus.stDowloaded;
    }
  }

  @Override
  public boolean isMultiFormat()
  {
    return pdfFormat != null;
  }

  @Override
  public IssueFormat getFirstFormat()
  {
    return ePubFormat;
  }

  @Override
  public IssueFormat getPdfFormat()
  {
    return pdfFormat;
  }

  @Override
  public int getProgress()
  {
    // The progress of the busy format, or of the EPUB when neither format is busy.
    return getBusyFormat().getProgress();
  }

  @Override
  public String getPhase()
  {
    // Says preparing only for stPreparing; every other status, idle included, reads as
    // downloading.
    return CustomApplication.getContext().getString(getStatus() == IssueStatus.stPreparing ? R.string.phasePreparing : R.string.phaseDownloading);
  }

  @Override
  public void addListener(IssueListDataListener listener)
  {
    if (!listeners.contains(listener))
      listeners.add(listener);
  }

  @Override
  public void removeListener(IssueListDataListener listener)
  {
    listeners.remove(listener);
  }

  void statusChanged()
  {
    for (IssueListDataListener listener : new ArrayList<>(listeners))
      listener.onStatusChanged();
  }

  void progressChanged()
  {
    for (IssueListDataListener listener : new ArrayList<>(listeners))
      listener.onProgressChanged();
  }

  void canceled()
  {
    for (IssueListDataListener listener : new ArrayList<>(listeners))
      listener.onCanceled();
  }

  /**
   * Draws the cover, fetched from the server the first time, into a pooled bitmap no larger than
   * width x height that keeps the cover's proportions.
   */
  @Override
  public void genScaledPreview(final int width, final int height, final GenScaledPreviewListener listener)
  {
    final File cover = new File(getDir(), "cover");
    // With no cover name and no file, decodeFile fails and the listener receives null.
    if (cover.exists() || coverName == null)
    {
      scaleCover(cover, width, height, listener);
      return;
    }
    // The download goes into cover.part and is renamed only on success, so a broken download is
    // never taken as the cover.
    final File part = new File(getDir(), "cover.part");
    FileLoadTask task = new FileLoadTask("GET", getFileUrl(coverName), part.getPath(), null, false);
    task.setFileLoadTaskListener(new TaskListener()
    {
      @Override
      public void onFinished()
      {
        // The result of renameTo is not checked; if the rename fails, scaleCover finds no cover
        // and reports null.
        part.renameTo(cover);
        scaleCover(cover, width, height, listener);
      }

      @Override
      public void onError(int error, String errorMessage)
      {
        listener.onFinished(null);
      }

      @Override
      public void onCanceled()
      {
        listener.onFinished(null);
      }
    });
    AsyncTaskQueue.getLoadInstance().addTask(task, true);
  }

  private void scaleCover(final File cover, final int width, final int height, final GenScaledPreviewListener listener)
  {
    new AsyncTask<Void, Void, Bitmap>()
    {
      @Override
      protected Bitmap doInBackground(Void... voids)
      {
        Bitmap src = BitmapFactory.decodeFile(cover.getPath());
        if (src == null || width <= 0 || height <= 0)
          return null;
        // Fits the cover inside the box while keeping its proportions. For example, a 600x800
        // cover in a 150x150 box gives scale min(0.25, 0.1875) = 0.1875 and a 113x150 bitmap,
        // since 112.5 rounds to 113.
        float scale = Math.min(width / (float)src.getWidth(), height / (float)src.getHeight());
        // Each side is at least one pixel, so a very thin cover still gets a valid bitmap.
        int w = Math.max(1, Math.round(src.getWidth() * scale)), h = Math.max(1, Math.round(src.getHeight() * scale));
        Bitmap bmp = BitmapBag.getInstance().getBitmap(w, h);
        new Canvas(bmp).drawBitmap(src, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        // The decoded full-size cover is freed at once; only the pooled copy is kept.
        src.recycle();
        return bmp;
      }

      @Override
      protected void onPostExecute(Bitmap bmp)
      {
        // Runs on the main thread. The listener gets null when the cover could not be decoded or
        // the box has a side of zero or less.
        listener.onFinished(bmp);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
