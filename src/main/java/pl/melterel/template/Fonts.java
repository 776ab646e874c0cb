package pl.melterel.template;

import android.graphics.Typeface;

/**
 * The app's typefaces: the system's Roboto faces.
 */
public class Fonts
{
  /**
   * Platform family names, so nothing is loaded from the app's files.
   */
  public static final Typeface robotoRegular = Typeface.create("sans-serif", Typeface.NORMAL);
  public static final Typeface robotoMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
}
