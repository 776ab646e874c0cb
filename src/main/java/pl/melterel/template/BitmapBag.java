/*
 * Keeps a shared, synchronized list of spare bitmaps, matched by exact width and height.
 */
package pl.melterel.template;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A pool of bitmaps, so covers and thumbnails reuse bitmaps of the same size.
 */
public class BitmapBag
{
  private static final BitmapBag instance = new BitmapBag();
  private final ArrayList<Bitmap> bitmaps = new ArrayList<>();

  public static BitmapBag getInstance()
  {
    return instance;
  }

  public synchronized Bitmap getBitmap(int width, int height)
  {
    for (Bitmap bmp : bitmaps)
      if (bmp.getWidth() == width && bmp.getHeight() == height)
      {
        // Removing the bitmap inside the for-each loop works only because the method returns right
        // after it.
        bitmaps.remove(bmp);
        // Clears a reused bitmap to transparent, so none of its previous picture shows.
        bmp.eraseColor(0);
        return bmp;
      }
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
  }

  public synchronized void putBitmap(Bitmap bmp)
  {
    // Only mutable bitmaps can be drawn into again, and the contains check keeps one bitmap from
    // being handed out twice.
    if (bmp.isMutable() && !bitmaps.contains(bmp))
      bitmaps.add(bmp);
  }
}
