/*
 * Called when PageSlideView.destroy's last queued task finishes, after the view has let go of its
 * bitmap.
 */
package pl.melterel.template;

public interface OnDestroyListener
{
  void destroyed();
}
