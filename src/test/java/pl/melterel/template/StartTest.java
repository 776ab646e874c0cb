package pl.melterel.template;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import pl.melterel.template.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest
{
  @Test
  public void startShowsTheIssueList()
  {
    server.posts.clear();
    openList();
    assertTrue(server.posts.get(0), server.posts.get(0).contains("%0910%09"));
    for (String title : new String[] {"Winter by the sea", "Forest and river", "Autumn colours"})
      assertEquals(title, 1, Host.find(title).size());
    assertEquals(1, Host.find("Buy").size());
    assertEquals(2, Host.find("Get EPUB").size() + Host.find("Get PDF").size());
    assertTrue(CustomApplication.isDataLoaded());
    assertFalse(AppPref.getInstance().getDeleteThumbs());
    assertFalse(com.google.android.gcm.GCMRegistrar.getRegistrationId(Host.top()).isEmpty());
  }

  @Test
  public void backDuringLoadingEndsTheApp()
  {
    server.delay = 1000;
    Activity main = Host.launch(MainActivity.class, new Intent());
    assertTrue(ProdManager.getInstance().isFullLoading());
    main.onBackPressed();
    Host.waitFor("the end", () -> main.isFinishing());
    Host.run(1500);
    assertTrue(Host.top() == null);
    assertFalse(ProdManager.getInstance().isFullLoading());
  }

  @Test
  public void failedLoadOffersRetryThenClose()
  {
    server.down = true;
    Host.launch(MainActivity.class, new Intent());
    Host.waitFor("the error", () -> !Host.find("Retry").isEmpty());
    assertEquals(1, Host.find("Cannot connect to the server.").size());
    server.down = false;
    Host.click("Retry");
    Host.waitFor("the issue list", () -> Host.top() instanceof IssueListActivity);

    server.down = true;
    server.delay = 500;
    Activity main = Host.launch(MainActivity.class, new Intent());
    Host.screenOffAndOn();
    Host.waitFor("the error", () -> !Host.find("Close").isEmpty());
    Host.click("Close");
    assertTrue(main.isFinishing());
  }

  @Test
  public void notificationTextIsShown()
  {
    CustomApplication.setDataLoaded(true);
    Host.launch(IssueListActivity.class, new Intent().putExtra("notification_text", "A new issue is out"));
    assertEquals(1, Host.find("A new issue is out").size());
  }
}
