/*
 * Builds the reader's bottom bar in code and turns its input into ScrubberListener calls. setData
 * fixes the list of positions the seek bar runs over, and setIndex moves the bar and the label to
 * one of them. During a drag the label and, when thumbs were given, the thumbnail follow the
 * finger, and the chosen position is reported only when the finger lifts. Each button press and
 * each finished drag calls onSetTimer on the listener before the move itself, and isSeeking is
 * true only while a drag is under way.
 */
package pl.melterel.template;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The reader's bottom bar: previous, a seek bar over the articles or pages with the position (and
 * the thumbnail of the article sought, where given), and next.
 */
public class ScrubberView extends LinearLayout implements SeekBar.OnSeekBarChangeListener
{
  public interface ScrubberListener
  {
    void onSetTimer();

    void onMovePrev();

    void onMoveNext();

    void onMoveTo(int index);
  }

  private final ImageView imgThumb;
  private final Button btnPrev, btnNext;
  private final SeekBar bar;
  private final TextView labPosition;
  private ArrayList<String> thumbs;
  /**
   * Starts empty so setIndex and the label work before setData; thumbs stays null until then,
   * which keeps the thumbnail hidden.
   */
  private ArrayList<Integer> indexes = new ArrayList<>();
  private ScrubberListener listener;
  private boolean seeking;

  public ScrubberView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setOrientation(VERTICAL);
    setBackgroundColor(getResources().getColor(R.color.reader_bar, null));
    imgThumb = new ImageView(context);
    imgThumb.setVisibility(GONE);
    addView(imgThumb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    LinearLayout row = new LinearLayout(context);
    btnPrev = new Button(context);
    btnPrev.setText(R.string.button_prev);
    bar = new SeekBar(context);
    bar.setOnSeekBarChangeListener(this);
    labPosition = new TextView(context);
    labPosition.setTextColor(0xffffffff);
    btnNext = new Button(context);
    btnNext.setText(R.string.button_next);
    // Shared by both buttons; any view that is not btnPrev counts as next.
    OnClickListener click = new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (listener != null)
        {
          listener.onSetTimer();
          if (v == btnPrev)
            listener.onMovePrev();
          else
            listener.onMoveNext();
        }
      }
    };
    btnPrev.setOnClickListener(click);
    btnNext.setOnClickListener(click);
    row.addView(btnPrev);
    row.addView(bar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    row.addView(labPosition);
    row.addView(btnNext);
    addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  public void setScrubberListener(ScrubberListener listener)
  {
    this.listener = listener;
  }

  /**
   * Sets what the bar runs over; thumbs, when given, are the thumbnail files of all the issue's
   * articles, and indexes their positions in it.
   */
  public void setData(ArrayList<String> thumbs, ArrayList<Integer> indexes)
  {
    this.thumbs = thumbs;
    this.indexes = indexes;
    // The bar runs from 0 to size-1, so three positions give a max of 2; an empty list gives 0
    // rather than -1.
    bar.setMax(Math.max(indexes.size() - 1, 0));
  }

  public void setIndex(int index)
  {
    bar.setProgress(index);
    // The label counts from one: index 1 of three positions reads 2/3.
    labPosition.setText((index + 1) + "/" + indexes.size());
  }

  public void showBar(boolean show)
  {
    setVisibility(show ? VISIBLE : GONE);
  }

  public boolean isSeeking()
  {
    return seeking;
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    btnPrev.setEnabled(enabled);
    btnNext.setEnabled(enabled);
    bar.setEnabled(enabled);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if (fromUser)
    {
      // progress indexes the positions list, which maps it to an article of the whole issue: with
      // indexes [0, 2, 5], progress 1 shows 2/3 and the thumbnail file thumbs.get(2).
      labPosition.setText((progress + 1) + "/" + indexes.size());
      if (thumbs != null)
        imgThumb.setImageBitmap(BitmapFactory.decodeFile(thumbs.get(indexes.get(progress))));
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
    seeking = true;
    // The thumbnail shows during a drag only when setData was given thumbs.
    imgThumb.setVisibility(thumbs != null ? VISIBLE : GONE);
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
    // Cleared before the listener is called, so isSeeking already returns false while the move to
    // the chosen position runs.
    seeking = false;
    imgThumb.setVisibility(GONE);
    if (listener != null)
    {
      listener.onSetTimer();
      listener.onMoveTo(bar.getProgress());
    }
  }
}
