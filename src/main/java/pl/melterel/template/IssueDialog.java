/*
 * Shows the details of one issue in a dialog sized for a tablet or a phone, handing nearly all
 * display and click handling to an ItemController. show(data) stores the issue and opens the
 * dialog. onCreate finds the views and sets their fonts. Each time the main layout reports a size,
 * the cover size is worked out and the controller is bound, given the data and shown. Dismissing
 * the dialog calls the controller's onHide, and clicks on the dialog's views go to the controller,
 * which reports them through the listener wrapped in setClickListener.
 */
package pl.melterel.template;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class IssueDialog extends Dialog implements View.OnClickListener
{
	private IssueListData data;
	/**
	 * Created together with the dialog, so setClickListener works even before onCreate has run.
	 */
	private ItemController controller = new ItemController();
	private RelativeLayout layUpdate1, layUpdate2, layDelete1, layDelete2;
	private CustomRelativeLayout layMain;
	public IssueDialog(Context context)
	{
		super(context);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(Utils.isTablet ? R.layout.issue_dialog_tablet : R.layout.issue_dialog_phone);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Tablets get fixed pixel sizes from dimension resources; phones fill the screen in both
		// directions.
		lp.width = Utils.isTablet ? getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogWidth) : ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = Utils.isTablet ? getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogHeight) : ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		final CardView cardCover = (CardView)findViewById(R.id.cardIssueDialogCover);
		// Hidden until the controller shows it, once the cover preview has been made.
		cardCover.setVisibility(View.INVISIBLE);
		final ImageView imgCover = (ImageView)findViewById(R.id.imgIssueDialogCover);
		imgCover.setOnClickListener(this);
		final TextView labDate = (TextView)findViewById(R.id.labIssueDialogDate);
		labDate.setTypeface(Fonts.robotoRegular);
		final TextView labTitle = (TextView)findViewById(R.id.labIssueDialogTitle);
		labTitle.setTypeface(Fonts.robotoRegular);
		final TextView labText = (TextView)findViewById(R.id.labIssueDialogText);
		labText.setTypeface(Fonts.robotoRegular);
		final Button btnUni1 = (Button)findViewById(R.id.btnIssueDialogUni1);
		btnUni1.setTypeface(Fonts.robotoMedium);
		btnUni1.setOnClickListener(this);
		final Button btnUni2 = (Button)findViewById(R.id.btnIssueDialogUni2);
		btnUni2.setTypeface(Fonts.robotoMedium);
		btnUni2.setOnClickListener(this);
		final RelativeLayout layProgress = (RelativeLayout)findViewById(R.id.layIssueDialogProgress);
		layProgress.setVisibility(View.INVISIBLE);
		final TextView labPhase = (TextView)findViewById(R.id.labIssueDialogPhase);
		labPhase.setTypeface(Fonts.robotoRegular);
		final TextView labPercent = (TextView)findViewById(R.id.labIssueDialogPercent);
		labPercent.setTypeface(Fonts.robotoRegular);
		final ProgressBar pbProgress = (ProgressBar)findViewById(R.id.pbIssueDialog);
		final ImageButton btnCancel = (ImageButton)findViewById(R.id.btnIssueDialogCancel);
		btnCancel.setOnClickListener(this);
		layUpdate1 = (RelativeLayout)findViewById(R.id.layIssueDialogUpdate1);
		layUpdate1.setOnClickListener(this);
		layUpdate2 = (RelativeLayout)findViewById(R.id.layIssueDialogUpdate2);
		layUpdate2.setOnClickListener(this);
		layDelete1 = (RelativeLayout)findViewById(R.id.layIssueDialogDelete1);
		layDelete1.setOnClickListener(this);
		layDelete2 = (RelativeLayout)findViewById(R.id.layIssueDialogDelete2);
		layDelete2.setOnClickListener(this);
		// Only the phone layout is searched for a toolbar; its back arrow closes the dialog.
		if(!Utils.isTablet)
		{
			final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbarIssueDialog);
			toolbar.setNavigationIcon(R.drawable.arrow_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
			toolbar.setTitle(R.string.issue_dialog_title);
		}
		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				controller.onHide();
			}
		});
		layMain = (CustomRelativeLayout)findViewById(R.id.layIssueDialogMain);
		// The controller is bound here rather than directly in onCreate because the phone cover
		// size depends on the laid-out size; for example a 1080 px wide layout with 96 px of
		// horizontal margins gives a 984 px cover width. Each size change binds the controller and
		// shows it again.
		layMain.setOnSizeChangedListener(new OnSizeChangedListener()
		{
			@Override
			public void sizeChanged(Object sender, int width, int height)
			{
				int coverWidth, coverHeight;
				if(Utils.isTablet)
				{
					coverWidth = getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogCoverWidth);
					coverHeight = getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogCoverHeight);
				}
				else
				{
					coverWidth = width - getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogPhoneHorMargins);
					coverHeight = height - getContext().getResources().getDimensionPixelSize(R.dimen.issueDialogPhoneOtherHeight);
				}
				controller.setUI(cardCover, imgCover, null, labDate, labTitle, labText, btnUni1, btnUni2, null, layProgress, labPhase, labPercent, pbProgress, btnCancel, layUpdate1, layUpdate2, layDelete1, layDelete2, coverWidth, coverHeight, false);
				controller.setData(data);
				controller.onShow();
			}
		});
	}
	/**
	 * Wraps the caller's listener so that a null listener is ignored and only the callbacks this
	 * dialog supports are forwarded; subscribe and card clicks are dropped.
	 */
	public void setClickListener(final IssueListItemClickListener listener)
	{
		controller.setClickListener(new IssueListItemClickListener()
		{
			@Override
			public void onButtonUniClick(String id, int buttonIndex)
			{
				if (listener != null) listener.onButtonUniClick(id, buttonIndex);
			}

			@Override
			public void onButtonCancelClick(String id)
			{
				if (listener != null) listener.onButtonCancelClick(id);
			}

			@Override
			public void onButtonSubscribeClick(String id)
			{
			}

			@Override
			public void onCoverClick(String id)
			{
				// A cover tap acts as uni button index 1, but only for issues that are not
				// multi-format; for multi-format issues it does nothing.
				if(!data.isMultiFormat()) if(listener != null) listener.onButtonUniClick(id, 1);
			}

			@Override
			public void onCardClick(String id)
			{
			}

			@Override
			public void onButtonUpdateClick(String id, int buttonIndex)
			{
				if(listener != null) listener.onButtonUpdateClick(id, buttonIndex);
			}

			@Override
			public void onButtonDeleteClick(String id, int buttonIndex)
			{
				if(listener != null) listener.onButtonDeleteClick(id, buttonIndex);
			}
		});
	}
	/**
	 * data must be stored before super.show, because the first show runs onCreate, and the later
	 * size callback hands data to the controller.
	 */
	public void show(IssueListData data)
	{
		this.data = data;
		super.show();
	}
	@Override
	public void onClick(View v)
	{
		// Every view registered in onCreate routes here, and the controller tells them apart by
		// the view passed in.
		controller.onClick(v);
	}
}
