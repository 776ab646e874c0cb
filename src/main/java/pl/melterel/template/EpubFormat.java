/*
 * Unpacks the downloaded zip into the issue's epub folder. It parses the container and package
 * documents into ArtData in spine order and renders each missing thumbnail by loading its article
 * into a WebView supplied by the caller. The parsed list is cached in artList and cleared by
 * deleteFiles and clearAsync. lastIndex is read from the issue's state when the object is built
 * and written back by saveAsync.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The EPUB format of an issue: unpacked after download, read as the articles of its spine, each
 * with a thumbnail drawn through a WebView, and the last article read kept across starts.
 */
public class EpubFormat extends IssueFormat
{
  /**
   * Thumbnails are 120 by 180 pixels, and this size is also the key used to get a bitmap from the
   * pool.
   */
  private static final int thumbWidth = 120, thumbHeight = 180;
  /**
   * DOTALL lets a title span several lines, and the lazy match stops at the first closing tag.
   */
  private static final Pattern titlePattern = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

  public volatile int lastIndex;
  private volatile ArrayList<ArtData> artList;

  EpubFormat(IssueManager issue, String name)
  {
    super(issue, name);
    // The reading position is kept in the issue's state under "lastIndex" and is narrowed to an
    // int here.
    lastIndex = (int)issue.getState("lastIndex");
  }

  @Override
  public File getFile()
  {
    return new File(issue.getDir(), "epub");
  }

  private File getThumbDir()
  {
    return new File(issue.getDir(), "thumbs");
  }

  @Override
  protected IssueFormatStatus readyStatus()
  {
    return IssueFormatStatus.fstReady;
  }

  @Override
  protected void prepare(File downloaded) throws IOException
  {
    // Removes the old unpacked files, thumbnails and cached list first, so an update starts from
    // an empty folder.
    deleteFiles();
    File dir = getFile();
    try (ZipFile zip = new ZipFile(downloaded))
    {
      for (ZipEntry entry : java.util.Collections.list(zip.entries()))
      {
        File out = new File(dir, entry.getName());
        // An entry whose canonical path falls outside the target folder, such as "../x", fails the
        // whole prepare. download then reports it as error 16.
        if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath()))
          throw new IOException(entry.getName());
        // Directory entries are skipped, because each file creates its own parent folders.
        if (entry.isDirectory())
          continue;
        out.getParentFile().mkdirs();
        try (InputStream in = zip.getInputStream(entry))
        {
          Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  @Override
  protected void deleteFiles()
  {
    deleteTree(getFile());
    deleteThumbs();
    artList = null;
    lastIndex = 0;
  }

  private static void deleteTree(File file)
  {
    // listFiles gives null for a plain file or a missing path, so only the delete runs.
    File[] children = file.listFiles();
    if (children != null)
      for (File child : children)
        deleteTree(child);
    file.delete();
  }

  void deleteThumbs()
  {
    deleteTree(getThumbDir());
  }

  /**
   * The articles of the spine, read from the unpacked issue the first time they are asked for.
   */
  public ArrayList<ArtData> getArtList()
  {
    // A failed read is not cached, so the next call tries to parse again.
    if (artList == null)
    {
      try
      {
        artList = readSpine();
      }
      catch (Exception e)
      {
        return new ArrayList<>();
      }
    }
    return artList;
  }

  private ArrayList<ArtData> readSpine() throws Exception
  {
    final HashMap<String, String> hrefs = new HashMap<>();
    final ArrayList<String> spine = new ArrayList<>();
    // A one-element array lets the anonymous handler hand back the package document's path.
    final String[] opf = new String[1];
    DefaultHandler handler = new DefaultHandler()
    {
      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes)
      {
        // One handler serves both parses: the container supplies the rootfile path, and the
        // package document supplies the items and the spine.
        if (qName.equals("rootfile"))
          opf[0] = attributes.getValue("full-path");
        else if (qName.equals("item"))
          hrefs.put(attributes.getValue("id"), attributes.getValue("href"));
        else if (qName.equals("itemref"))
          spine.add(attributes.getValue("idref"));
      }
    };
    SAXParserFactory.newInstance().newSAXParser().parse(new File(getFile(), "META-INF/container.xml"), handler);
    File opfFile = new File(getFile(), opf[0]);
    SAXParserFactory.newInstance().newSAXParser().parse(opfFile, handler);
    ArrayList<ArtData> list = new ArrayList<>();
    for (int i = 0; i < spine.size(); i++)
    {
      // Each href is resolved against the package document's folder, not against the epub root.
      File file = new File(opfFile.getParentFile(), hrefs.get(spine.get(i)));
      String title = file.getName();
      // The title falls back to the file name. For example, ch1.xhtml containing <title> Intro
      // </title> is titled "Intro".
      if (file.exists())
      {
        Matcher matcher = titlePattern.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (matcher.find())
          title = matcher.group(1).trim();
      }
      // A thumbnail is named by its spine position, so the third article's is thumbs/2.png.
      list.add(new ArtData(title, file, new File(getThumbDir(), i + ".png")));
    }
    return list;
  }

  public ArrayList<String> getThumbs()
  {
    ArrayList<String> thumbs = new ArrayList<>();
    for (ArtData art : getArtList())
      thumbs.add(art.thumb.getPath());
    return thumbs;
  }

  /**
   * Reads the articles, then draws each missing thumbnail through the given WebView, one after
   * another, before the listener is told.
   */
  public void getIssueAsync(final WebView wv, final TaskListener listener)
  {
    new AsyncTask<Void, Void, ArrayList<ArtData>>()
    {
      @Override
      protected ArrayList<ArtData> doInBackground(Void... voids)
      {
        return getArtList();
      }

      @Override
      protected void onPostExecute(ArrayList<ArtData> list)
      {
        // The folder must exist before the first PNG is written into it.
        getThumbDir().mkdirs();
        makeThumb(wv, list, 0, listener);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void makeThumb(final WebView wv, final ArrayList<ArtData> list, final int index, final TaskListener listener)
  {
    int i = index;
    // Skips articles that already have a thumbnail or whose file is missing; when none remain, the
    // listener is told.
    while (i < list.size() && (list.get(i).thumb.exists() || !list.get(i).file.exists()))
      i++;
    if (i >= list.size())
    {
      if (listener != null)
        listener.onFinished();
      return;
    }
    final ArtData art = list.get(i);
    final int next = i + 1;
    wv.setWebViewClient(new WebViewClient()
    {
      @Override
      public void onPageFinished(WebView view, String url)
      {
        // Removes this client before drawing, so later loads, including the next article's, do not
        // run this callback again.
        view.setWebViewClient(null);
        Bitmap bmp = BitmapBag.getInstance().getBitmap(thumbWidth, thumbHeight);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(0xffffffff);
        // Both axes are scaled to fit the page width. For example, a 600-pixel view gives 0.2, so
        // the 180-pixel height shows the top 900 pixels of the page.
        if (view.getWidth() > 0)
          canvas.scale(thumbWidth / (float)view.getWidth(), thumbWidth / (float)view.getWidth());
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(art.thumb))
        {
          bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (IOException e)
        {
          // Deletes a partly written file, so the exists check does not skip this article next
          // time.
          art.thumb.delete();
        }
        // The bitmap goes back to the pool only after it has been compressed to the file.
        BitmapBag.getInstance().putBitmap(bmp);
        makeThumb(view, list, next, listener);
      }
    });
    wv.loadUrl("file://" + art.file.getPath());
  }

  /**
   * Keeps lastIndex for the next start.
   */
  public void saveAsync(final TaskListener listener)
  {
    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... voids)
      {
        // Writing the issue state happens off the main thread. The listener is called back on the
        // main thread afterwards.
        issue.setState("lastIndex", lastIndex);
        return null;
      }

      @Override
      protected void onPostExecute(Void result)
      {
        if (listener != null)
          listener.onFinished();
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Lets go of the articles read for the reader; they are read again when it next opens.
   */
  public void clearAsync(final TaskListener listener)
  {
    // Runs at once on the caller's thread, so the listener is called before this method returns.
    artList = null;
    if (listener != null)
      listener.onFinished();
  }
}
