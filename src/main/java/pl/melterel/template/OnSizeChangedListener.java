/*
 * Reports a new width and height for the given sender.
 */
package pl.melterel.template;

public interface OnSizeChangedListener
{
  void sizeChanged(Object sender, int width, int height);
}
