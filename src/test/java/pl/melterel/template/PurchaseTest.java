/*
 * Checks buying through the UI and PurchaseManager against the local server: a restore with
 * nothing bought, a check of an unknown product, and a store purchase passed in by hand.
 */
package pl.melterel.template;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;

import java.util.Collections;

import pl.melterel.template.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PurchaseTest extends AppTest
{
  @Test
  public void restoreWithoutPurchasesSendsTheEmptyReceipt()
  {
    openList();
    // Clears earlier posts so the first one recorded is the restore's verify.
    server.posts.clear();
    Host.click("More options");
    Host.click("Restore purchases");
    Host.waitFor("the verify", () -> !server.posts.isEmpty() && !PurchaseManager.getInstance().getLastToken().isEmpty());
    // Runs a little longer so that any dialog the verify could bring up has time to appear.
    Host.run(300);
    assertTrue(server.posts.get(0), server.posts.get(0).startsWith("verify receipt=No+purchases+to+restore."));
    // The restore ends without an OK dialog.
    assertEquals(0, Host.find("OK").size());
  }

  @Test
  public void failedCheckGivesItsMessage()
  {
    openList();
    final String[] error = {null};
    PurchaseManager.getInstance().buyIssueAsync("pl.melterel.template.none", Host.top(), new TaskListener()
    {
      public void onError(int code, String message)
      {
        error[0] = code + " " + message;
      }
    });
    Host.waitFor("the check", () -> error[0] != null);
    assertEquals("18 Unknown product: pl.melterel.template.none", error[0]);
  }

  @Test
  public void handedPurchaseIsVerifiedAndTheIssueBought()
  {
    openList();
    Host.click("Buy");
    Host.waitFor("the store's answer", () -> !Host.find("The store does not offer this product. (4)").isEmpty());
    Host.click("OK");
    // Built from JSON holding only the product id and given straight to onPurchasesUpdated with an
    // OK response.
    Purchase purchase = new Purchase("{\"productId\":\"pl.melterel.template.issue_2026_11\"}", "signature");
    PurchaseManager.getInstance().onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(purchase));
    Host.waitFor("the bought issue", () -> Host.find("Buy").isEmpty());
    assertEquals(IssueStatus.stPurchased, issue("issue-2026-11").getStatus());
    // Both issues now show Get.
    assertEquals(2, Host.find("Get").size());
  }
}
