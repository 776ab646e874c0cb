/*
 * Binds one issue-list card's views to an IssueListData item and keeps them in step with that
 * item's status. setUI must run first to hand over the views and the cover box size, then setData
 * fills the texts and button labels. onShow draws the current status, subscribes the inner
 * listener to the data and requests a scaled cover preview; onHide returns the preview bitmap to
 * BitmapBag and unsubscribes. While subscribed, status, progress and cancel events from the data
 * re-run setStatus, setProgress or hideProgress, which switch between the progress panel and the
 * action buttons with their update and delete panels. onClick maps a tapped view to the matching
 * listener callback, passing the issue id.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ItemController
{
  private static final String TAG = "ItemController";

  private IssueListItemClickListener listener;
  /**
   * One instance per controller, so the same object is passed to addListener in onShow and to
   * removeListener in onHide.
   */
  private IssueListDataListener dataListener = new ItemListener();
  /**
   * Read again inside the preview callback to check whether the controller has been bound to
   * different data since the request was made.
   */
  private volatile IssueListData itemData;

  private CardView cardCover;
  private ImageView imgCover;
  private View viewCover;
  private TextView labDate;
  private TextView labTitle;
  private TextView labText;
  private Button btnUni1;
  private Button btnUni2;
  private Button btnSubscribe;
  private RelativeLayout layProgress;
  private TextView labPhase;
  private TextView labPercent;
  private ProgressBar pbProgress;
  private ImageButton btnCancel;

  private RelativeLayout layUpdate1;
  private RelativeLayout layUpdate2;
  private TextView labUpdate1;
  private RelativeLayout layDelete1;
  private RelativeLayout layDelete2;
  private TextView labDelete1;

  /**
   * The cover preview currently shown; it goes back to BitmapBag when a newer preview replaces it
   * or in onHide.
   */
  private volatile Bitmap bmp;
  /**
   * Size of the cover box in pixels; it is used to request the preview and as the upper bound for
   * the image view.
   */
  private int coverWidth;
  private int coverHeight;
  /**
   * When true, the description is cut to 3 lines while the progress panel shows and to 4 lines
   * otherwise.
   */
  private boolean reduceText;

  /**
   * True between onShow and onHide; a preview that arrives while false is returned to the pool
   * instead of being shown.
   */
  private boolean showing;


  /**
   * btnSubscribe and the update and delete panels may be null and are checked before each use; the
   * other views are used without checks, so they must be given. The labels inside the first update
   * and delete panels are looked up only when those panels exist.
   */
  public void setUI(CardView cardCover ,ImageView imgCover ,View viewCover ,TextView labDate
      ,TextView labTitle ,TextView labText ,Button btnUni1 ,Button btnUni2 ,Button btnSubscribe ,
      RelativeLayout layProgress ,TextView labPhase ,TextView labPercent ,ProgressBar pbProgress ,
      ImageButton btnCancel ,RelativeLayout layUpdate1 ,RelativeLayout layUpdate2 ,RelativeLayout layDelete1 ,
      RelativeLayout layDelete2 ,int coverWidth ,int coverHeight ,boolean reduceText)
  {
    this.cardCover = cardCover;
    this.imgCover = imgCover;
    this.viewCover = viewCover;
    this.labDate = labDate;
    this.labTitle = labTitle;
    this.labText = labText;
    this.btnUni1 = btnUni1;
    this.btnUni2 = btnUni2;
    this.btnSubscribe = btnSubscribe;
    this.layProgress = layProgress;
    this.labPhase = labPhase;
    this.labPercent = labPercent;
    this.pbProgress = pbProgress;
    this.btnCancel = btnCancel;
    this.layUpdate1 = layUpdate1;
    this.layUpdate2 = layUpdate2;
    if (layUpdate1 != null)
      labUpdate1 = (TextView)(layUpdate1.findViewById(R.id.labIssueDialogUpdate1));
    this.layDelete1 = layDelete1;
    this.layDelete2 = layDelete2;
    if (layDelete1 != null)
      labDelete1 = (TextView)(layDelete1.findViewById(R.id.labIssueDialogDelete1));
    this.coverWidth = coverWidth;
    this.coverHeight = coverHeight;
    this.reduceText = reduceText;

    // The cover starts at the full box size so the card keeps its space before a preview arrives;
    // onShow may shrink it and onHide restores it.
    imgCover.getLayoutParams().width = coverWidth;
    imgCover.getLayoutParams().height = coverHeight;
    imgCover.requestLayout();
  }

  /**
   * Only texts and button labels are set here; visibility of the progress panel and the update and
   * delete panels is set by setStatus, which runs from onShow or a status event.
   */
  public void setData(IssueListData itemData)
  {
    this.itemData = itemData;
    labDate.setText(itemData.getDate());
    labTitle.setText(itemData.getTitle());
    labText.setText(itemData.getText());
    btnUni1.setText(getUniButton1Label());
    btnUni2.setText(getUniButton2Label());
    // The size comes from getDimensionPixelSize, so it is already in pixels and is applied with
    // COMPLEX_UNIT_PX.
    btnUni1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getUniButtonTextSize());
    btnUni2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getUniButtonTextSize());
  }

  /**
   * The bar is reset to 0 with a maximum of 100 before the current progress is applied, so the
   * value reads as a percentage. The action buttons are hidden and the progress panel takes their
   * place.
   */
  private void showProgress()
  {
    pbProgress.setProgress(0);
    pbProgress.setMax(100);
    setProgress(itemData.getProgress());
    labPhase.setText(itemData.getPhase());

    if (reduceText)
      labText.setMaxLines(3);

    btnUni1.setVisibility(View.INVISIBLE);
    btnUni2.setVisibility(View.INVISIBLE);
    if (btnSubscribe != null)
      btnSubscribe.setVisibility(View.INVISIBLE);
    layProgress.setVisibility(View.VISIBLE);
  }

  /**
   * The progress is reset to 0 and the phase label goes back to the downloading text, so the next
   * showProgress starts from that default.
   */
  private void hideProgress()
  {
    if (reduceText)
      labText.setMaxLines(4);

    btnUni1.setVisibility(View.VISIBLE);
    // The second button shows only for a multi-format item that is not in stNotPurchased; a
    // single-format item keeps it INVISIBLE.
    btnUni2.setVisibility(itemData.isMultiFormat() && itemData.getStatus() != IssueStatus.stNotPurchased ? View.VISIBLE : View.INVISIBLE);
    if (btnSubscribe != null)
      btnSubscribe.setVisibility(AppConfig.isSubscriptionEnabled() ? View.VISIBLE : View.INVISIBLE);
    layProgress.setVisibility(View.INVISIBLE);
    setProgress(0);
    labPhase.setText(labPhase.getContext().getString(R.string.phaseDownloading));
  }

  /**
   * For multi-format items, second-format panels that are off stay INVISIBLE and keep their space;
   * for single-format items they become GONE and take none. First-format panels that are off are
   * always INVISIBLE.
   */
  private void showUpdateDelete()
  {
    int viewVisibility = itemData.isMultiFormat() ? View.INVISIBLE : View.GONE;
    if (layUpdate1 != null)
    {
      layUpdate1.setVisibility(itemData.getFirstFormat().hasUpdate() ? View.VISIBLE : View.INVISIBLE);
      // A multi-format item gets format-specific texts, for example the epub update label, while a
      // single-format item gets the generic ones.
      labUpdate1.setText(itemData.isMultiFormat() ? R.string.download_update_epub : R.string.download_update);
    }

    if (layUpdate2!= null)
      layUpdate2.setVisibility(itemData.isMultiFormat() && itemData.getPdfFormat().hasUpdate() ? View.VISIBLE : viewVisibility);

    if (layDelete1 != null)
    {
      IssueFormatStatus status = itemData.getFirstFormat().getStatus();
      // Delete is offered only for a first format that is ready or downloaded.
      layDelete1.setVisibility(status == IssueFormatStatus.fstReady || status == IssueFormatStatus.fstDownloaded ? View.VISIBLE : View.INVISIBLE);
      labDelete1.setText(itemData.isMultiFormat() ? R.string.delete_epub : R.string.delete_issue);
    }

    if (layDelete2 != null)
    {
      if (itemData.isMultiFormat())
      {
        IssueFormatStatus status = itemData.getPdfFormat().getStatus();
        layDelete2.setVisibility(status == IssueFormatStatus.fstReady || status == IssueFormatStatus.fstDownloaded ? View.VISIBLE : viewVisibility);
      }
      else
        layDelete2.setVisibility(viewVisibility);
    }
  }

  private void hideUpdateDelete()
  {
    if (layUpdate1 != null)
      layUpdate1.setVisibility(View.INVISIBLE);
    if (layUpdate2 != null)
      layUpdate2.setVisibility(View.INVISIBLE);
    if (layDelete1 != null)
      layDelete1.setVisibility(View.INVISIBLE);
    if (layDelete2 != null)
      layDelete2.setVisibility(View.INVISIBLE);
  }

  /**
   * stDownloading and stPreparing both show the progress panel, and only stDownloading shows the
   * cancel button. Any other status hides progress and shows the update and delete panels. Button
   * labels and text sizes are refreshed last because they depend on the status just applied.
   */
  private void setStatus()
  {
    switch (itemData.getStatus())
    {
      case stDownloading:
      {
        pbProgress.setIndeterminate(false);
        showProgress();
        labPhase.setText(itemData.getPhase());
        btnCancel.setVisibility(View.VISIBLE);
        hideUpdateDelete();
        break;
      }

      case stPreparing:
      {
        pbProgress.setIndeterminate(false);
        showProgress();
        labPhase.setText(itemData.getPhase());
        btnCancel.setVisibility(View.INVISIBLE);
        hideUpdateDelete();
        break;
      }

      default:
      {
        hideProgress();
        showUpdateDelete();
        break;
      }
    }

    btnUni1.setText(getUniButton1Label());
    btnUni2.setText(getUniButton2Label());
    btnUni1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getUniButtonTextSize());
    btnUni2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getUniButtonTextSize());
  }

  /**
   * The percent sign is escaped as %%, so a progress of 42 shows as "42%".
   */
  private void setProgress(int progress)
  {
    pbProgress.setProgress(progress);
    labPercent.setText(String.format("%d%%", progress));
  }

  /**
   * setStatus runs before the listener is added, so the card shows the current state before any
   * change event arrives. saveData keeps the data this request was made for, so the callback can
   * tell whether the controller has been rebound since.
   */
  public void onShow()
  {
    showing = true;
    setStatus();
    itemData.addListener(dataListener);
    final IssueListData saveData = itemData;
    itemData.genScaledPreview(coverWidth, coverHeight, new GenScaledPreviewListener()
    {
      @Override
      public void onFinished(Bitmap bmp)
      {
        // The preview is applied only if the controller still shows the same data and has not been
        // hidden; otherwise the bitmap goes straight back to the pool.
        if ((saveData == itemData) && showing)
        {
          // A preview from an earlier request of this showing goes back to the pool.
          if (ItemController.this.bmp != null)
            BitmapBag.getInstance().putBitmap(ItemController.this.bmp);
          ItemController.this.bmp = bmp;
          if (bmp != null)
          {
            // A smaller bitmap shrinks the view to its size: a 180x240 bitmap in a 200x260 box
            // gives 180x240. The card becomes visible only once a bitmap arrives; a null result
            // clears the image and leaves the card's visibility as it was.
            imgCover.getLayoutParams().width = Math.min(bmp.getWidth(), coverWidth);
            imgCover.getLayoutParams().height = Math.min(bmp.getHeight(), coverHeight);
            cardCover.setVisibility(View.VISIBLE);
          }
          imgCover.setImageBitmap(bmp);
          imgCover.requestLayout();
        }
        else if (bmp != null)
          BitmapBag.getInstance().putBitmap(bmp);
      }
    });
  }

  /**
   * The image view is cleared before the bitmap goes back to the pool, so the view no longer
   * refers to a bitmap the pool can hand out again. The null check on itemData covers a call made
   * before setData.
   */
  public void onHide()
  {
    if (bmp != null)
    {
      imgCover.setImageBitmap(null);

      imgCover.getLayoutParams().width = coverWidth;
      imgCover.getLayoutParams().height = coverHeight;
      imgCover.requestLayout();

      cardCover.setVisibility(View.INVISIBLE);
      BitmapBag.getInstance().putBitmap(bmp);
      bmp = null;
    }

    if (itemData != null)
      itemData.removeListener(dataListener);
    showing = false;
  }

  /**
   * Also puts the buttons back and resets the progress panel; hideProgress reads itemData, so
   * setData must have run first.
   */
  public void clear()
  {
    onHide();
    hideProgress();
  }

  public void setClickListener(IssueListItemClickListener listener)
  {
    this.listener = listener;
  }

  /**
   * Views are matched by identity, and a view that matches none, such as the card itself, reports
   * a card click. The index 1 or 2 says which of a paired set of views was tapped. Clicks are
   * ignored while no listener is set.
   */
  public void onClick(View view)
  {
    if (listener != null)
    {
      String issueId = itemData.getId();
      if ((view == imgCover) || (view == viewCover))
        listener.onCoverClick(issueId);
      else
      if (view == btnUni1)
        listener.onButtonUniClick(issueId, 1);
      else
      if (view == btnUni2)
        listener.onButtonUniClick(issueId, 2);
      else
      if (view == btnSubscribe)
        listener.onButtonSubscribeClick(issueId);
      else
      if (view == btnCancel)
        listener.onButtonCancelClick(issueId);
      else
      if (view == layUpdate1)
        listener.onButtonUpdateClick(issueId, 1);
      else
      if (view == layUpdate2)
        listener.onButtonUpdateClick(issueId, 2);
      else
      if (view == layDelete1)
        listener.onButtonDeleteClick(issueId, 1);
      else
      if (view == layDelete2)
        listener.onButtonDeleteClick(issueId, 2);
      else
        listener.onCardClick(issueId);
    }
  }

  /**
   * For a not-purchased item priced "9.99 pln", the button_buy_price format receives "9.99 PLN".
   */
  private String getUniButton1Label()
  {
    String label = "";
    // The buy label with the price is used only when a price string is present; otherwise the
    // plain resource label is used.
    if (itemData.getStatus() == IssueStatus.stNotPurchased && !itemData.getPrice().equals(""))
      label = String.format(btnUni1.getContext().getString(R.string.button_buy_price), itemData.getPrice().toUpperCase());
    else
    {
      // A resource id of 0 means this status has no label, so the label stays empty.
      int resId = getUniButton1ResourceId();
      if (resId != 0)
        label = btnUni1.getContext().getString(resId);
    }
    return label;
  }

  private String getUniButton2Label()
  {
    String label = "";

    int resId = getUniButton2ResourceId();
    if (resId != 0)
      label = btnUni2.getContext().getString(resId);

    return label;
  }

  /**
   * For stMultiFormat the label follows the first format's status: no data, downloading or
   * preparing give "get epub", and downloaded or ready give "read epub". Any status not listed
   * returns 0.
   */
  private int getUniButton1ResourceId()
  {
    switch (itemData.getStatus())
    {
      case stMultiFormat:
      {
        switch (itemData.getFirstFormat().getStatus())
        {
          case fstNoData:
          case fstDownloading:
          case fstPreparing:
            return R.string.button_get_epub;

          case fstDownloaded:
          case fstReady:
            return R.string.button_read_epub;

          default:
            return 0;
        }
      }

      case stNotPurchased:
        return R.string.button_buy;

      case stDownloading:
      case stPreparing:
      case stPurchased:
        return R.string.button_get;

      case stDowloaded:
        return R.string.button_read;

      default:
        return 0;
    }
  }

  /**
   * Only a stMultiFormat item gets a second label, chosen from the PDF format's status in the same
   * way as the first button.
   */
  private int getUniButton2ResourceId()
  {
    switch (itemData.getStatus())
    {
      case stMultiFormat:
      {
        switch (itemData.getPdfFormat().getStatus())
        {
          case fstNoData:
          case fstDownloading:
          case fstPreparing:
            return R.string.button_get_pdf;

          case fstDownloaded:
          case fstReady:
            return R.string.button_read_pdf;

          default:
            return 0;
        }
      }

      default:
        return 0;
    }
  }

  /**
   * The multi-format size, with a tablet and a phone variant, is used only for multi-format items
   * on layouts without update panels; everything else uses the single-format size.
   */
  private int getUniButtonTextSize()
  {
    int resId;
    if (itemData.isMultiFormat() && layUpdate1 == null)
      resId = (Utils.isTablet ? R.dimen.button_size_multi_format_tablet : R.dimen.button_size_multi_format_phone);
    else
      resId = R.dimen.button_size_single_format;
    return btnUni1.getContext().getResources().getDimensionPixelSize(resId);
  }

  /**
   * Being an inner class, each callback acts on this controller's current views and itemData; it
   * is registered only between onShow and onHide.
   */
  private class ItemListener implements IssueListDataListener
  {
    @Override
    public void onStatusChanged()
    {
      setStatus();
    }

    @Override
    public void onProgressChanged()
    {
      setProgress(itemData.getProgress());
    }

    @Override
    public void onCanceled()
    {
      hideProgress();
    }
  }
}
