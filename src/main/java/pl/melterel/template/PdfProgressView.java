/*
 * Builds in code a centered column on the reader bar color: a white percent label and a Cancel
 * button. The button calls onCanceled on the listener given by setTaskListener, if one is set.
 * setProgress rewrites the label, which shows 0% from the start.
 */
package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The percent of a PDF being downloaded, with a button that cancels it.
 */
public class PdfProgressView extends LinearLayout
{
  private final TextView labPercent;
  private TaskListener listener;

  public PdfProgressView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);
    setBackgroundColor(getResources().getColor(R.color.reader_bar, null));
    labPercent = new TextView(context);
    labPercent.setTextColor(0xffffffff);
    labPercent.setTextSize(24);
    addView(labPercent);
    Button btnCancel = new Button(context);
    btnCancel.setText(android.R.string.cancel);
    btnCancel.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (listener != null)
          listener.onCanceled();
      }
    });
    addView(btnCancel);
    setProgress(0);
  }

  public void setTaskListener(TaskListener listener)
  {
    this.listener = listener;
  }

  /**
   * Shows the number exactly as given, so 42 reads 42%; nothing limits it to 0 to 100.
   */
  public void setProgress(int percent)
  {
    labPercent.setText(percent + "%");
  }
}
