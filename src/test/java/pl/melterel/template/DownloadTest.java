/*
 * Drives issue downloads through the UI, and FileLoadTask directly, against the local server. The
 * tests check progress reports, cancel, update and delete from the issue's dialog, and the error,
 * reconnect and cancel outcomes of a single file load. server.delay slows the server's answers so
 * that a load is still running when it is canceled.
 */
package pl.melterel.template;

import org.junit.Test;

import java.io.File;

import pl.melterel.template.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DownloadTest extends AppTest
{
  @Test
  public void getShowsProgressThenReadyToRead()
  {
    openList();
    IssueManager im = issue("issue-2026-12");
    // An array so the anonymous listener can count into it.
    final int[] progress = {0};
    im.addListener(new IssueListDataListener()
    {
      public void onStatusChanged() {}

      public void onProgressChanged()
      {
        progress[0]++;
      }

      public void onCanceled() {}
    });
    Host.click("Get");
    Host.waitFor("Read", () -> !Host.find("Read").isEmpty());
    assertTrue(progress[0] > 0);
    assertEquals(IssueStatus.stDowloaded, im.getStatus());
    assertEquals("Winter gardens", im.ePubFormat.getArtList().get(0).title);
    assertEquals(3, im.ePubFormat.getArtList().size());
  }

  @Test
  public void cancelUpdateAndDeleteFromTheDialog()
  {
    openList();
    IssueManager im = issue("issue-2026-12");
    // Keeps the download running long enough to see Downloading… and press Cancel.
    server.delay = 1000;
    Host.click("Get");
    assertEquals(1, Host.find("Downloading…").size());
    Host.click("Cancel");
    Host.waitFor("the cancel", () -> im.getStatus() == IssueStatus.stPurchased);
    // A canceled download leaves no partial file behind.
    assertFalse(new File(im.getDir(), "issue.epub.part").exists());
    server.delay = 0;

    Host.click("Winter by the sea");
    Host.click("Get");
    Host.waitFor("Read", () -> !Host.find("Read").isEmpty());
    assertFalse(im.ePubFormat.hasUpdate());
    File epub = new File("stubs/issues/issue-2026-12/issue.epub");
    // Once the stub file's modification time moves forward, reloading the full data must report an
    // update.
    assertTrue(epub.setLastModified(epub.lastModified() + 1000));
    ProdManager.getInstance().loadFullAsync(Host.top(), new ServerTaskListener());
    Host.waitFor("the update", () -> im.ePubFormat.hasUpdate());
    Host.click("Update");
    Host.waitFor("the updated issue", () -> !im.ePubFormat.hasUpdate() && im.getStatus() == IssueStatus.stDowloaded);

    Host.click("Delete");
    // Deleting returns the issue to purchased, removes its file and brings back its Get button.
    assertEquals(IssueStatus.stPurchased, im.getStatus());
    assertFalse(im.ePubFormat.getFile().exists());
    assertEquals(1, Host.find("Get").size());
  }

  /**
   * Runs one task on the load queue and returns its outcome as "finished", "canceled" or the error
   * code and message.
   */
  private String load(FileLoadTask task)
  {
    final String[] result = {null};
    task.setFileLoadTaskListener(new TaskListener()
    {
      public void onFinished()
      {
        result[0] = "finished";
      }

      public void onError(int error, String message)
      {
        result[0] = error + " " + message;
      }

      public void onCanceled()
      {
        result[0] = "canceled";
      }
    });
    AsyncTaskQueue.getLoadInstance().addTask(task, false);
    // With a delay the server is still answering, so canceling right after queuing tests a cancel
    // in the middle of a load.
    if (server.delay > 0)
      task.cancel();
    Host.waitFor("the task", () -> result[0] != null);
    return result[0];
  }

  @Test
  public void fileLoadTaskErrorsReconnectAndCancel() throws Exception
  {
    String url = AppConfig.getServerUrl();
    File out = new File(ProdManager.getInstance().getFilesDir(), "out");
    assertEquals("14 Server error. Status code: 404", load(new FileLoadTask("GET", url + "file/issue-2026-12/none", out.getPath(), null, false)));
    File empty = new File("stubs/pdf/empty.pdf");
    try
    {
      empty.createNewFile();
      assertEquals("14 Brak danych", load(new FileLoadTask("GET", url + "pdf/empty.pdf", out.getPath(), null, false)));
    }
    finally
    {
      empty.delete();
    }
    assertEquals("14 Nieznana metoda: PUT", load(new FileLoadTask("PUT", url, out.getPath(), null, false)));
    // None of the failed loads leave the output file behind.
    assertFalse(out.exists());

    // A load right after the server drops its sessions must still finish, both into a file and
    // into a stream, with all 323 bytes.
    server.dropSessions();
    assertEquals("finished", load(new FileLoadTask("GET", url + "file/issue-2026-12/cover.png", out.getPath(), null, false)));
    assertEquals(323, out.length());
    server.dropSessions();
    java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
    assertEquals("finished", load(new FileLoadTask("GET", url + "file/issue-2026-12/cover.png", body, null, false)));
    assertEquals(323, body.size());

    server.delay = 500;
    assertEquals("canceled", load(new FileLoadTask("GET", url + "file/issue-2026-12/cover.png", out.getPath(), null, false)));
    // A canceled load also removes its output file.
    assertFalse(out.exists());
  }
}
