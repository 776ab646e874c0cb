/*
 * Shows one search result as a card with a label and a thumbnail, and reports taps with the
 * result's index. setData binds the index and thumbnail details; onShow borrows a pooled bitmap
 * and loads the thumbnail asynchronously, and onHide gives the bitmap back, so calls to onShow and
 * onHide should bracket each period when the card is visible. A loaded thumbnail is kept only if
 * the card still shows the same index and is still visible; otherwise it goes straight back to the
 * pool.
 */
package pl.melterel.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class FoundItemView extends CardView implements View.OnClickListener
{
	private static final String TAG = "FoundItemView";
	public interface OnFoundClickListener
	{
		void onClick(int pos);
	}
	private ImageView img;
	private TextView lab;
	private Bitmap bmp;
	private int index, thumbWidth, thumbHeight;
	private OnFoundClickListener listener;
	private boolean showing;
	private String thumbPath;
	public FoundItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public FoundItemView(Context context)
	{
		super(context);
		init();
	}
	private void init()
	{
		((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.found_item, this);
		lab = (TextView)findViewById(R.id.labFound);
		img = (ImageView)findViewById(R.id.imgFound);
		setOnClickListener(this);
	}
	/**
	 * Only records the thumbnail details; nothing is loaded until onShow reads them.
	 */
	public void setData(int index, String name, String thumbPath, int thumbWidth, int thumbHeight)
	{
		this.index = index;
		this.thumbPath = thumbPath;
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
		lab.setText(name);
	}
	public void setOnFoundClickListener(OnFoundClickListener listener)
	{
		this.listener = listener;
	}
	@Override
	public void onClick(View v)
	{
		if(listener != null) listener.onClick(index);
	}
	public void onShow()
	{
		final int savedIndex = index;
		showing = true;
		// The borrowed bitmap becomes bmp only when it arrives, so onHide cannot return it to the
		// pool while it is still loading.
		Bitmap loading = BitmapBag.getInstance().getBitmap(thumbWidth, thumbHeight);
		BitmapData.loadFromFileAsync(loading, thumbPath, AsyncTaskQueue.getFoundRenderInstance(), new TypedTaskListener<Bitmap>()
		{
			@Override
			public void onFinished(Bitmap result)
			{
				// If setData moved the card to another index or onHide ran while the thumbnail was
				// loading, the result is not displayed.
				if (savedIndex == index && showing)
				{
					bmp = result;
					img.setImageBitmap(result);
				} else if (result != null) BitmapBag.getInstance().putBitmap(result);
			}
		});
	}
	public void onHide()
	{
		if(bmp != null)
		{
			img.setImageBitmap(null);
			BitmapBag.getInstance().putBitmap(bmp);
			bmp = null;
		}
		showing = false;
	}
}
