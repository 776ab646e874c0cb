/*
 * Shows the pages of a PdfDocument one at a time. setData gives the list of page numbers to walk
 * and the bitmap size. show renders the page number at a position in that list on the PDF render
 * queue into a pooled bitmap, then swaps it in on the main thread and returns the previous bitmap
 * to BitmapBag. A fling with negative x velocity shows the next position and any other fling shows
 * the previous one. A confirmed tap goes to PageSlideListener. destroy clears doc at once, so the
 * results of renders already queued go back to the pool instead of being shown. It then queues a
 * final task that frees the shown bitmap and calls the OnDestroyListener.
 */
package pl.melterel.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows one page of a PdfDocument at a time, drawn on the PDF render queue; a swipe goes to the
 * next or the previous page and a tap is told to the listener.
 */
public class PageSlideView extends ImageView
{
  public interface PageSlideListener
  {
    void onPageChanged(int index);

    void onPageClick();
  }

  /**
   * Receives every touch, so taps and flings are the only gestures the view handles.
   */
  private final GestureDetector detector;
  /**
   * Positions in this list map to page numbers, and current is a position, not a page number.
   */
  private ArrayList<Integer> indexes = new ArrayList<>();
  private PdfDocument doc;
  private int pageWidth, pageHeight, current;
  private Bitmap bmp;
  private PageSlideListener listener;

  public PageSlideView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
    {
      @Override
      public boolean onDown(MotionEvent e)
      {
        // Returning true claims the gesture. Otherwise onTouchEvent would return false and the
        // later events of a fling or tap would not arrive.
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e)
      {
        if (listener != null)
          listener.onPageClick();
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
      {
        // A velocity of exactly 0 counts as a move back.
        if (velocityX < 0)
          moveNext();
        else
          movePrev();
        return true;
      }
    });
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    return detector.onTouchEvent(event);
  }

  public void setPageSlideListener(PageSlideListener listener)
  {
    this.listener = listener;
  }

  public void setData(ArrayList<Integer> indexes, PdfDocument doc, int width, int height)
  {
    this.indexes = indexes;
    this.doc = doc;
    pageWidth = width;
    pageHeight = height;
  }

  /**
   * Draws the page at index of the indexes given to setData, then shows it.
   */
  public void show(final int index)
  {
    // The task keeps its own reference, so it renders the document it started with even if doc
    // changes meanwhile.
    final PdfDocument document = doc;
    // Out-of-range positions are ignored, so moveNext on the last page leaves current unchanged.
    if (document == null || index < 0 || index >= indexes.size())
      return;
    // Set before the render finishes, so quick flings step on from the page asked for, not the
    // page shown.
    current = index;
    AsyncTaskQueue.getPdfRenderInstance().addTask(new QueueAsyncTask()
    {
      private Bitmap page;

      @Override
      protected Void doInBackground(Void... voids)
      {
        page = BitmapBag.getInstance().getBitmap(pageWidth, pageHeight);
        document.renderPage(indexes.get(index), page);
        return null;
      }

      @Override
      protected void onPostExecute(Void result)
      {
        // The page is shown only if the view still holds the same document; after destroy or a new
        // setData it goes back to the pool.
        if (document == doc)
        {
          setImageBitmap(page);
          // The old bitmap is released only after the new one is set, so the view never shows a
          // pooled bitmap.
          if (bmp != null)
            BitmapBag.getInstance().putBitmap(bmp);
          bmp = page;
          if (listener != null)
            listener.onPageChanged(index);
        }
        else
          BitmapBag.getInstance().putBitmap(page);
        super.onPostExecute(result);
      }
    }, false);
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
   * Lets go of the document once the pages asked for are drawn; the listener may then close it.
   */
  public void destroy(final OnDestroyListener destroyListener)
  {
    // Cleared first, so show does nothing from here on and renders still pending discard their
    // result.
    doc = null;
    AsyncTaskQueue.getPdfRenderInstance().addTask(new QueueAsyncTask()
    {
      @Override
      protected Void doInBackground(Void... voids)
      {
        return null;
      }

      @Override
      protected void onPostExecute(Void result)
      {
        setImageBitmap(null);
        if (bmp != null)
          BitmapBag.getInstance().putBitmap(bmp);
        bmp = null;
        destroyListener.destroyed();
        super.onPostExecute(result);
      }
    }, false);
  }
}
