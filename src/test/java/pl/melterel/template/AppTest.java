/*
 * Base of the Robolectric tests: each test runs against the local publisher server with no outage
 * and no delay, and with the app's singletons reset.
 */
package pl.melterel.template;

import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.melterel.template.host.Host;
import pl.melterel.template.host.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
  protected PublisherServer server;

  @Before
  public void setUp() throws Exception
  {
    server = Host.startServer();
    server.down = false;
    server.delay = 0;
    // the app's singletons outlive a test's Application
    PurchaseManager.clear();
    PurchaseManager.getInstance().init();
    ProdManager.getInstance().getIssueList().clear();
    // Renews the load queue so tasks left over from an earlier test don't hold it up.
    AsyncTaskQueue.getLoadInstance().renew();
  }

  protected IssueListActivity openList()
  {
    Host.launch(MainActivity.class, new Intent());
    // Also waits for a Get button, so the issues have been loaded and not just the screen shown.
    Host.waitFor("the issue list", () -> Host.top() instanceof IssueListActivity && !Host.find("Get").isEmpty());
    return (IssueListActivity)Host.top();
  }

  protected IssueManager issue(String guid)
  {
    return ProdManager.getInstance().findIssueByGuid(guid);
  }
}
