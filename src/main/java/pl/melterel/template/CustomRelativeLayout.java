package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells a listener of each change of its size, once the layout pass that
 * changed it is over, so that the views the listener changes are laid out again.
 */
public class CustomRelativeLayout extends RelativeLayout
{
  private OnSizeChangedListener listener;

  public CustomRelativeLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setOnSizeChangedListener(OnSizeChangedListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected void onSizeChanged(final int w, final int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    // Posted to run after the current layout pass, so views the listener changes are laid out
    // again; w and h are captured per change.
    post(new Runnable()
    {
      @Override
      public void run()
      {
        if (listener != null)
          listener.sizeChanged(CustomRelativeLayout.this, w, h);
      }
    });
  }
}
