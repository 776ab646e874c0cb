/*
 * Singleton for the server side. loadFullAsync downloads the issue list to issues.xml on the load
 * queue and parses it into issueList, reusing known IssueManagers. It then asks PurchaseManager
 * for the prices of the issues not yet bought and ends in finishLoading, which marks the app's
 * data as loaded. fullLoading and loadCanceled are volatile flags shared between the caller's
 * thread and the callbacks. cancelFullLoading sets loadCanceled and cancels the download, and each
 * later step checks the flag. postAsync builds the form POSTs for connect and
 * sendRegistrationIdAsync, either queued or run directly on the thread pool.
 */
package pl.melterel.template;

import android.content.Context;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Talks to the publisher's server: loads the issue list and the prices of the paid issues, keeps
 * the session and sends what the app reports.
 */
public class ProdManager
{
  /**
   * Created on first use under the class lock, so every caller shares one list and one set of
   * flags.
   */
  private static ProdManager instance;

  /**
   * Always the same list object, with its contents replaced by readIssueList, so readers such as
   * the list adapter see each reload.
   */
  private final ArrayList<IssueManager> issueList = new ArrayList<>();
  private volatile boolean fullLoading;
  private volatile boolean loadCanceled;
  /**
   * The download of the latest load; cancelFullLoading cancels this one.
   */
  private FileLoadTask loadTask;

  public static synchronized ProdManager getInstance()
  {
    if (instance == null)
      instance = new ProdManager();
    return instance;
  }

  public File getFilesDir()
  {
    return CustomApplication.getContext().getFilesDir();
  }

  public String getServerUrl(String path)
  {
    return AppConfig.getServerUrl() + path;
  }

  public String getCheckPurchaseUrl()
  {
    return AppConfig.getPurchaseUrl() + "check";
  }

  public String getVerifyPurchaseUrl()
  {
    return AppConfig.getPurchaseUrl() + "verify";
  }

  public ArrayList<IssueManager> getIssueList()
  {
    return issueList;
  }

  public IssueManager findIssueByGuid(String guid)
  {
    for (IssueManager issue : issueList)
      if (issue.guid.equals(guid))
        return issue;
    return null;
  }

  public boolean isFullLoading()
  {
    return fullLoading;
  }

  /**
   * Loads the issue list, then the prices of the issues still to be bought; the listener hears of
   * each step, then onFinished, onError or, after cancelFullLoading, onCanceled.
   */
  public void loadFullAsync(final Context context, final ServerTaskListener listener)
  {
    // Both flags are reset when a load starts, so a cancel from an earlier load does not carry
    // over.
    fullLoading = true;
    loadCanceled = false;
    final String listPath = getFilesDir().getPath() + "/issues.xml";
    loadTask = new FileLoadTask("GET", getServerUrl("issues"), listPath, null, false);
    loadTask.setFileLoadTaskListener(new TaskListener()
    {
      @Override
      public void onFinished()
      {
        // Catches a cancel that came after the download finished but before this callback ran.
        if (loadCanceled)
        {
          onCanceled();
          return;
        }
        try
        {
          readIssueList(new File(listPath));
        }
        catch (Exception e)
        {
          // Goes through this listener's own onError, which clears fullLoading before the caller
          // is told.
          onError(15, context.getString(R.string.server_bad_answer));
          return;
        }
        listener.onLoadStepFinished(LoadStep.lsIssues);
        // Prices are asked for only after issueList holds the new issues, because loadPrices picks
        // products from it.
        loadPrices(listener);
      }

      @Override
      public void onError(int error, String errorMessage)
      {
        fullLoading = false;
        listener.onError(error, context.getString(R.string.error_connect));
      }

      @Override
      public void onCanceled()
      {
        fullLoading = false;
        listener.onCanceled();
      }
    });
    AsyncTaskQueue.getLoadInstance().addTask(loadTask, false);
  }

  public void cancelFullLoading()
  {
    // The flag is set before the task is cancelled, so callbacks already past the download still
    // see it.
    loadCanceled = true;
    if (loadTask != null)
      loadTask.cancel();
  }

  private void loadPrices(final ServerTaskListener listener)
  {
    ArrayList<String> products = new ArrayList<>();
    // Only issues in stNotPurchased are priced; free and bought issues keep whatever price they
    // had.
    for (IssueManager issue : issueList)
      if (issue.getStatus() == IssueStatus.stNotPurchased)
        products.add(issue.productId);
    // Prices only decorate the Buy buttons, so a store that gives none does not stop the loading.
    PurchaseManager.getInstance().getPricesAsync(products, BillingClient.SkuType.INAPP, new GetPricesListener()
    {
      @Override
      public void onFinished(List<SkuDetails> skuDetailsList)
      {
        // Each returned product sets the price of every issue with that productId; issues the
        // store did not return keep their old price.
        for (SkuDetails details : skuDetailsList)
          for (IssueManager issue : issueList)
            if (issue.productId.equals(details.getSku()))
              issue.price = details.getPrice();
        finishLoading(listener);
      }

      @Override
      public void onError(int error, String errorMessage)
      {
        finishLoading(listener);
      }
    });
  }

  private void finishLoading(ServerTaskListener listener)
  {
    fullLoading = false;
    // A cancel during the price query is honored here. The data is marked as loaded only when the
    // load ends without a cancel.
    if (loadCanceled)
      listener.onCanceled();
    else
    {
      CustomApplication.setDataLoaded(true);
      listener.onLoadStepFinished(LoadStep.lsPrices);
      listener.onFinished();
    }
  }

  /**
   * Reads the server's list, keeping the IssueManager of an issue already known so that its
   * download goes on.
   */
  private void readIssueList(File file) throws Exception
  {
    // Each issue element's attributes become one map; every other element is ignored.
    final ArrayList<HashMap<String, String>> items = new ArrayList<>();
    SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler()
    {
      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes)
      {
        if (qName.equals("issue"))
        {
          HashMap<String, String> item = new HashMap<>();
          for (int i = 0; i < attributes.getLength(); i++)
            item.put(attributes.getQName(i), attributes.getValue(i));
          items.add(item);
        }
      }
    });
    ArrayList<IssueManager> list = new ArrayList<>();
    for (HashMap<String, String> item : items)
    {
      // A guid seen before keeps its IssueManager, and with it its listeners and formats. A new
      // guid gets a manager that reads its saved state. Issues missing from the new list are
      // dropped.
      IssueManager issue = findIssueByGuid(item.get("guid"));
      if (issue == null)
        issue = new IssueManager(item.get("guid"));
      issue.update(item);
      list.add(issue);
    }
    // issueList changes only after every item is parsed and updated. A failure leaves the old
    // list, though managers updated before the failure keep their new fields.
    issueList.clear();
    issueList.addAll(list);
  }

  /**
   * Opens a new session for a FileLoadTask that was told it had none, then wakes it through lock.
   * The request runs beside the load queue, which the waiting task holds.
   */
  public void connect(final Object lock)
  {
    // Every outcome wakes the waiting task, so a failed or cancelled connect does not leave it
    // asleep. queued is false because the load queue is held by the waiting task.
    postAsync(getServerUrl("connect"), new TaskListener()
    {
      @Override
      public void onFinished()
      {
        wake();
      }

      @Override
      public void onError(int error, String errorMessage)
      {
        wake();
      }

      @Override
      public void onCanceled()
      {
        wake();
      }

      private void wake()
      {
        synchronized (lock)
        {
          // notifyAll must be called while holding the lock's monitor, hence the synchronized
          // block.
          lock.notifyAll();
        }
      }
    }, false, "udid", AppPref.getInstance().getUdid());
  }

  public void sendRegistrationIdAsync(Context context, String regId, final TaskListener listener)
  {
    postAsync(getServerUrl("push"), new TaskListener(listener)
    {
      @Override
      public void onFinished()
      {
        // The flag is saved before the wrapped listener hears of the success.
        AppPref.getInstance().setRegistrationIdSent(true);
        super.onFinished();
      }
    }, true, "udid", AppPref.getInstance().getUdid(), "regId", regId);
  }

  /**
   * Posts the given names and values to url, on the load queue or, when queued is false, beside
   * it.
   */
  void postAsync(String url, TaskListener listener, boolean queued, String... nameValues)
  {
    ArrayList<BasicNameValuePair> params = new ArrayList<>();
    // nameValues must come in name and value pairs: 4 strings give 2 parameters, and an odd count
    // would index past the end.
    for (int i = 0; i < nameValues.length; i += 2)
      params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
    try
    {
      // The response is written into a ByteArrayOutputStream that no caller keeps.
      FileLoadTask task = new FileLoadTask("POST", url, new ByteArrayOutputStream(), new UrlEncodedFormEntity(params, "UTF-8"), false);
      task.setFileLoadTaskListener(listener);
      if (queued)
        AsyncTaskQueue.getLoadInstance().addTask(task, false);
      else
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    catch (UnsupportedEncodingException e)
    {
      if (listener != null)
        listener.onError(14, e.getMessage());
    }
  }
}
