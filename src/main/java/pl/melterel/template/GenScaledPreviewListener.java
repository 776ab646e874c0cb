package pl.melterel.template;

import android.graphics.Bitmap;

/**
 * Null is a normal result; there is no separate error call.
 */
public interface GenScaledPreviewListener
{
  /**
   * Gets the cover scaled to the asked size, or null when there is none.
   */
  void onFinished(Bitmap bmp);
}
