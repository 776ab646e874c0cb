package pl.melterel.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Loads image files into pooled bitmaps.
 */
public class BitmapData
{
  /**
   * Draws the image at path into bmp, scaled to it, on the given queue; the listener gets bmp, or
   * null when the file cannot be read (bmp then goes back to the pool).
   */
  public static void loadFromFileAsync(final Bitmap bmp, final String path, AsyncTaskQueue queue, final TypedTaskListener<Bitmap> listener)
  {
    queue.addTask(new QueueAsyncTask()
    {
      // Written on the worker thread and read in onPostExecute on the main thread.
      private volatile Bitmap result;

      @Override
      protected Void doInBackground(Void... voids)
      {
        Bitmap src = BitmapFactory.decodeFile(path);
        if (src != null)
        {
          // Stretched to fill bmp exactly, with filtering; the aspect ratio is not kept.
          new Canvas(bmp).drawBitmap(src, null, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
          src.recycle();
          result = bmp;
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void v)
      {
        // On failure this code returns bmp to the pool; the listener gets null.
        if (result == null)
          BitmapBag.getInstance().putBitmap(bmp);
        listener.onFinished(result);
        super.onPostExecute(v);
      }
    }, false);
  }
}
