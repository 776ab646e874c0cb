package pl.melterel.template;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the articles of an issue one at a time in a WebView: a swipe goes to the next or the
 * previous one, a link to another article jumps to it, a link to a PDF opens it in the reader and
 * a tapped picture opens full screen (the gallery).
 */
public class ArtScrollView extends FrameLayout
{
  public interface ArticleScrollListener
  {
    void onArticleChanged(int index);

    void onArticleClick();

    void onGalleryClosed();

    void onGalleryOpened();

    void onIssueCorrupted();
  }

  /**
   * Zoom percent for each text size step; index 2 (100%) matches defaultTextSize and AppPref's
   * default of 2.
   */
  private static final int[] textZoom = {70, 85, 100, 120, 150};
  private static final int defaultTextSize = 2;

  private final WebView webView;
  private final ImageView gallery;
  private final GestureDetector detector;
  private ArtViewActivity activity;
  /**
   * Positions in the issue's article list; current indexes this list, not the article list, and -1
   * means nothing is shown.
   */
  private ArrayList<Integer> indexes = new ArrayList<>();
  private int current = -1;
  /**
   * Set when a link, not a swipe, changed the article or opened a PDF; the activity reads and
   * clears it.
   */
  private boolean wasJump;
  private ArticleScrollListener listener;

  public ArtScrollView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    webView = new WebView(context);
    // Articles are loaded from local files by file URL, so file access must stay on.
    webView.getSettings().setAllowFileAccess(true);
    webView.setWebViewClient(new WebViewClient()
    {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        return openLink(url);
      }
    });
    detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
    {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e)
      {
        // The hit test reports what was under the last touch: only a picture opens the gallery,
        // any other tap goes to the listener.
        WebView.HitTestResult hit = webView.getHitTestResult();
        if (hit != null && hit.getType() == WebView.HitTestResult.IMAGE_TYPE)
          openGallery(hit.getExtra());
        else if (listener != null)
          listener.onArticleClick();
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
      {
        // Only mostly horizontal swipes turn the page, e.g. velocityX -1000 with velocityY 400
        // does, so vertical scrolling is not taken as a page turn.
        if (Math.abs(velocityX) < 2 * Math.abs(velocityY))
          return false;
        // A swipe to the left (negative speed) shows the next article.
        if (velocityX < 0)
          moveNext();
        else
          movePrev();
        return true;
      }
    });
    addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    gallery = new ImageView(context);
    gallery.setBackgroundColor(0xff000000);
    gallery.setVisibility(GONE);
    gallery.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        closeGallery();
      }
    });
    addView(gallery, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    applyTextSize();
  }

  /**
   * Watches every touch of the reader for taps and swipes, while the WebView still gets them.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    // The detector watches but never consumes; the WebView still gets every event, and returning
    // true keeps the rest of the gesture coming here. While the gallery is open, taps only close
    // it.
    if (!isGalleryOpen())
      detector.onTouchEvent(event);
    super.dispatchTouchEvent(event);
    return true;
  }

  public void setArticleScrollListener(ArticleScrollListener listener)
  {
    this.listener = listener;
  }

  /**
   * Sets the articles to show: positions in the issue's article list.
   */
  public void setData(ArtViewActivity activity, ArrayList<Integer> indexes)
  {
    this.activity = activity;
    this.indexes = indexes;
  }

  private ArtData getArt(int index)
  {
    // Needs setData to have been called; index is a position in indexes.
    return activity.getIm().ePubFormat.getArtList().get(indexes.get(index));
  }

  /**
   * Shows the article at index of the indexes given to setData.
   */
  public void show(int index)
  {
    // Out-of-range positions do nothing, so moving past the first or last article stays where it
    // is.
    if (index < 0 || index >= indexes.size())
      return;
    ArtData art = getArt(index);
    // A missing file means the unpacked issue is incomplete; current is left unchanged.
    if (!art.file.exists())
    {
      if (listener != null)
        listener.onIssueCorrupted();
      return;
    }
    current = index;
    webView.loadUrl(Uri.fromFile(art.file).toString());
    if (listener != null)
      listener.onArticleChanged(index);
  }

  public void gotoItem(int index)
  {
    show(index);
  }

  public void movePrev()
  {
    show(current - 1);
  }

  public void moveNext()
  {
    show(current + 1);
  }

  /**
   * A link to a PDF opens it in the reader, a link to an article of the issue jumps to it; other
   * links load as usual.
   */
  boolean openLink(String url)
  {
    String path = Uri.parse(url).getPath();
    // Tested on the path, so a query or fragment after ".pdf" still counts as a PDF.
    if (path != null && path.toLowerCase().endsWith(".pdf"))
    {
      wasJump = true;
      activity.openPdfFromUrl(url);
      return true;
    }
    // Only file URLs are matched against article files, and paths must be equal as strings.
    for (int i = 0; i < indexes.size(); i++)
      if (url.startsWith("file:") && getArt(i).file.getPath().equals(path))
      {
        wasJump = true;
        gotoItem(i);
        return true;
      }
    return false;
  }

  public boolean getWasJump()
  {
    return wasJump;
  }

  public void clearWasJump()
  {
    wasJump = false;
  }

  void openGallery(String src)
  {
    // Reads the picture straight from the file path in the hit test's URL.
    gallery.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(src).getPath()));
    gallery.setVisibility(VISIBLE);
    if (listener != null)
      listener.onGalleryOpened();
  }

  public boolean isGalleryOpen()
  {
    return gallery.getVisibility() == VISIBLE;
  }

  public void closeGallery()
  {
    gallery.setVisibility(GONE);
    // Drops the bitmap so it is not held while the gallery is hidden.
    gallery.setImageDrawable(null);
    if (listener != null)
      listener.onGalleryClosed();
  }

  private void setTextSize(int size)
  {
    // Clamped to 0..4 so applyTextSize can index textZoom; e.g. fontInc at step 4 stores 4 again.
    AppPref.getInstance().setTextSize(Math.max(0, Math.min(textZoom.length - 1, size)));
    applyTextSize();
  }

  private void applyTextSize()
  {
    webView.getSettings().setTextZoom(textZoom[AppPref.getInstance().getTextSize()]);
  }

  public void fontDec()
  {
    setTextSize(AppPref.getInstance().getTextSize() - 1);
  }

  public void fontDefault()
  {
    setTextSize(defaultTextSize);
  }

  public void fontInc()
  {
    setTextSize(AppPref.getInstance().getTextSize() + 1);
  }

  public void clear()
  {
    current = -1;
    // With current at -1, a following moveNext shows the first article.
    webView.loadUrl("about:blank");
  }
}
