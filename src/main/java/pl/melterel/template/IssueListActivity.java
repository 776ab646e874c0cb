/*
 * Shows the issue list as cards and turns each card or dialog button into a purchase, download,
 * read, cancel, update or delete on the matching IssueManager. IssueAdapter creates one
 * ItemController for each inflated card and gives it this activity as its click listener. A click
 * on any of the card's views climbs up to the view that holds the controller in its tag. Finished
 * purchases and restores end in reload, which runs ProdManager.loadFullAsync again and rebinds the
 * cards. Errors go through one shared errorListener. onCreate needs the data that a finished
 * ProdManager load marks as loaded.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of issues as cards; a card or its cover opens the issue's dialog, and the buttons of
 * both buy, subscribe, get, read, cancel, update and delete.
 */
public class IssueListActivity extends Activity implements IssueListItemClickListener, PurchasesResultListener
{
  /**
   * Every controller made for a card, kept so onDestroy can hide each one. Cards are recycled, so
   * this grows with the number of inflated views, not with the number of issues.
   */
  private final ArrayList<ItemController> controllers = new ArrayList<>();
  private BaseAdapter adapter;
  private IssueDialog dialog;

  /**
   * Shared error sink: the other listeners here wrap it or forward to it, so each error ends in
   * this alert. The alert is skipped once the activity is finishing.
   */
  private final TaskListener errorListener = new TaskListener()
  {
    @Override
    public void onError(int error, String errorMessage)
    {
      if (!isFinishing())
        CustomAlert.showError(IssueListActivity.this, errorMessage);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The adapter reads ProdManager's issue list, and only ProdManager.finishLoading marks the
    // data loaded. Without that mark the activity closes and asks the application to restart. The
    // return keeps the rest of onCreate from running on a finishing activity.
    if (!CustomApplication.isDataLoaded())
    {
      finish();
      CustomApplication.restart();
      return;
    }
    setContentView(R.layout.issue_list);
    adapter = new IssueAdapter();
    ((ListView)findViewById(R.id.lvIssues)).setAdapter(adapter);
    // This activity is told of purchase results, so a finished purchase leads to reload.
    PurchaseManager.getInstance().setPurchasesUpdatedListener(this);
    // A launch from a notification may carry a text; it is shown only when present and not empty.
    String notification = getIntent().getStringExtra("notification_text");
    if (notification != null && !notification.equals(""))
      CustomAlert.showError(this, notification);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Paired with activityStopped in onStop, so Stat sees each start matched by a stop.
    Stat.getInstance().activityStarted();
  }

  @Override
  protected void onStop()
  {
    Stat.getInstance().activityStopped();
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    // getView calls onShow on every card it binds, and it calls onHide when a card is recycled.
    // This loop hides the cards still shown when the activity goes.
    for (ItemController controller : controllers)
      controller.onHide();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.issue_list_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.menuRestorePurchases)
    {
      // The wrapping TaskListener hands its errors to errorListener. Once the restore finishes,
      // the list is loaded again so the server's bought flags show on the cards.
      PurchaseManager.getInstance().restorePurchaseAsync(this, true, new TaskListener(errorListener)
      {
        @Override
        public void onFinished()
        {
          reload();
        }
      });
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Loads the list again, e.g. after a purchase was verified, so the bought issues show it.
   */
  private void reload()
  {
    ProdManager.getInstance().loadFullAsync(this, new ServerTaskListener()
    {
      @Override
      public void onFinished()
      {
        // Makes the ListView rebind its visible cards, so getView gives each controller the
        // reloaded issue.
        adapter.notifyDataSetChanged();
      }

      @Override
      public void onError(int error, String errorMessage)
      {
        errorListener.onError(error, errorMessage);
      }
    });
  }

  @Override
  public void onPurchasesFinished(int responseCode, List<Purchase> purchases)
  {
    // Neither the response code nor the purchases are examined; any finished purchase leads to a
    // full reload.
    reload();
  }

  @Override
  public void onPurchasesError(int error, String errorMessage)
  {
    errorListener.onError(error, errorMessage);
  }

  @Override
  public void onButtonUniClick(String id, int buttonIndex)
  {
    IssueManager issue = ProdManager.getInstance().findIssueByGuid(id);
    // The action follows IssueManager.getStatus. For example, a free issue with no EPUB on the
    // device is stPurchased, so the button downloads the EPUB. Once the EPUB is there, the issue
    // is stDowloaded and the same button opens it.
    switch (issue.getStatus())
    {
      case stNotPurchased:
        PurchaseManager.getInstance().buyIssueAsync(issue.productId, this, errorListener);
        break;
      case stPurchased:
        issue.ePubFormat.download(errorListener);
        break;
      case stDowloaded:
        read(issue, issue.ePubFormat);
        break;
      case stMultiFormat:
        // buttonIndex 1 is the EPUB and any other index is the PDF. A format with no data is
        // downloaded, and one that has data is opened.
        IssueFormat format = buttonIndex == 1 ? issue.ePubFormat : issue.getPdfFormat();
        if (format.getStatus() == IssueFormatStatus.fstNoData)
          format.download(errorListener);
        else
          read(issue, format);
        break;
      // stDownloading and stPreparing do nothing here; stopping a download goes through
      // onButtonCancelClick.
      default:
        break;
    }
  }

  /**
   * An EPUB opens in the reader at the last article read; a PDF goes to the system's viewer.
   */
  private void read(IssueManager issue, IssueFormat format)
  {
    Intent intent = new Intent();
    if (format == issue.ePubFormat)
    {
      // Every article index from 0 to n-1 is passed, so the reader can walk the whole issue.
      ArrayList<Integer> indexes = new ArrayList<>();
      for (int i = 0; i < issue.ePubFormat.getArtList().size(); i++)
        indexes.add(i);
      intent.setClass(this, ArtViewActivity.class);
      intent.putExtra("issueGuid", issue.guid);
      intent.putIntegerArrayListExtra("indexes", indexes);
      // Starts at the last article read, capped at the last article. With 12 articles and
      // lastIndex 15 it opens at 11; with no articles it opens at no more than 0.
      intent.putExtra("artShowIndex", Math.min(issue.ePubFormat.lastIndex, Math.max(indexes.size() - 1, 0)));
      intent.putExtra("artCurrent", true);
    }
    else
    {
      // The file is handed to the viewer by its path, which the platform otherwise refuses.
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
      // Only this branch depends on another installed app, which is why the catch below reports a
      // missing PDF viewer.
      intent.setAction(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(format.getFile()), "application/pdf");
      // Lets the receiving viewer read the file behind the URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    try
    {
      startActivity(intent);
    }
    catch (ActivityNotFoundException e)
    {
      CustomAlert.showError(this, getString(R.string.error_no_pdf_viewer));
    }
  }

  @Override
  public void onButtonCancelClick(String id)
  {
    // cancelDownload cancels both formats, so whichever one is busy stops.
    ProdManager.getInstance().findIssueByGuid(id).cancelDownload();
  }

  @Override
  public void onButtonSubscribeClick(String id)
  {
    // The subscription product is the same for every issue, so the card's id is not used.
    PurchaseManager.getInstance().buySubsAsync(AppConfig.getSubscriptionProductId(), this, errorListener);
  }

  @Override
  public void onCoverClick(String id)
  {
    // A click on the cover and a click on the card both open the issue's dialog.
    onCardClick(id);
  }

  @Override
  public void onCardClick(String id)
  {
    // A new dialog is made for each click. With this activity as its click listener, its buttons
    // reach the same handlers as the card's buttons.
    dialog = new IssueDialog(this);
    dialog.setClickListener(this);
    dialog.show(ProdManager.getInstance().findIssueByGuid(id));
  }

  /**
   * Same rule as onButtonUniClick: index 1 is the EPUB and any other index is the PDF, which is
   * null for an issue without one.
   */
  private IssueFormat getFormat(String id, int buttonIndex)
  {
    IssueManager issue = ProdManager.getInstance().findIssueByGuid(id);
    return buttonIndex == 1 ? issue.ePubFormat : issue.getPdfFormat();
  }

  @Override
  public void onButtonUpdateClick(String id, int buttonIndex)
  {
    getFormat(id, buttonIndex).download(errorListener);
  }

  @Override
  public void onButtonDeleteClick(String id, int buttonIndex)
  {
    getFormat(id, buttonIndex).delete();
  }

  /**
   * Reads ProdManager's live issue list on every call, so a reload changes the count and the items
   * without any copy.
   */
  private class IssueAdapter extends BaseAdapter implements View.OnClickListener
  {
    @Override
    public int getCount()
    {
      return ProdManager.getInstance().getIssueList().size();
    }

    @Override
    public Object getItem(int position)
    {
      return ProdManager.getInstance().getIssueList().get(position);
    }

    @Override
    public long getItemId(int position)
    {
      // The position doubles as the id, so ids follow the list order, not the issues.
      return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
      ItemController controller;
      // A null view means a new card: it is inflated and wired once. A recycled view already
      // carries its controller in its tag.
      if (view == null)
      {
        view = getLayoutInflater().inflate(R.layout.issue_card, parent, false);
        controller = new ItemController();
        controller.setClickListener(IssueListActivity.this);
        // These views, and the card itself below, send their clicks to the adapter's onClick,
        // which finds the card's controller.
        int[] clickable = {R.id.imgCardCover, R.id.viewCardCover, R.id.btnCardUni1, R.id.btnCardUni2, R.id.btnCardSubscribe, R.id.btnCardCancel};
        for (int id : clickable)
          view.findViewById(id).setOnClickListener(this);
        view.setOnClickListener(this);
        TextView labTitle = (TextView)view.findViewById(R.id.labCardTitle);
        labTitle.setTypeface(Fonts.robotoMedium);
        // The cover's width and height come from dimension resources as pixel sizes.
        controller.setUI((CardView)view.findViewById(R.id.cardCardCover), (ImageView)view.findViewById(R.id.imgCardCover),
            view.findViewById(R.id.viewCardCover), (TextView)view.findViewById(R.id.labCardDate), labTitle,
            (TextView)view.findViewById(R.id.labCardText), (Button)view.findViewById(R.id.btnCardUni1),
            (Button)view.findViewById(R.id.btnCardUni2), (Button)view.findViewById(R.id.btnCardSubscribe),
            (RelativeLayout)view.findViewById(R.id.layCardProgress), (TextView)view.findViewById(R.id.labCardPhase),
            (TextView)view.findViewById(R.id.labCardPercent), (ProgressBar)view.findViewById(R.id.pbCard),
            (ImageButton)view.findViewById(R.id.btnCardCancel), null, null, null, null,
            getResources().getDimensionPixelSize(R.dimen.cardCoverWidth), getResources().getDimensionPixelSize(R.dimen.cardCoverHeight), true);
        // onClick depends on this tag to find the controller from any clicked child view.
        view.setTag(controller);
        controllers.add(controller);
      }
      else
      {
        controller = (ItemController)view.getTag();
        // onHide comes before setData, so the controller lets go of its previous issue before it
        // shows the new one.
        controller.onHide();
      }
      controller.setData((IssueListData)getItem(position));
      controller.onShow();
      return view;
    }

    @Override
    public void onClick(View view)
    {
      // Climbs from the clicked view to the first ancestor with a tag, which is the card root. A
      // child view given a tag of its own would stop the climb early.
      View card = view;
      while (card.getTag() == null)
        card = (View)card.getParent();
      ((ItemController)card.getTag()).onClick(view);
    }
  }
}
