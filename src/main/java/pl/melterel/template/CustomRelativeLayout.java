package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells a listener of each change of its size.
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
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    if (listener != null)
      listener.sizeChanged(this, w, h);
  }
}
