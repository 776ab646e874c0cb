/*
 * Runs the reader on a downloaded three-article issue: next, previous and back through the
 * history, links to an article and to a PDF shown as pages, the font size limits, and a search
 * that opens the article found. page() reads the file name from the article WebView's URL and is
 * null until a page loads, so the tests wait on it.
 */
package pl.melterel.template;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;


import pl.melterel.template.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class ReaderTest extends AppTest
{
  private ArtViewActivity art;
  private ArtScrollView scroll;

  private void openReader()
  {
    openList();
    Host.click("Get");
    Host.waitFor("Read", () -> !Host.find("Read").isEmpty());
    Host.click("Read");
    // Waits for a loaded page, not just for the activity.
    Host.waitFor("the reader", () -> Host.top() instanceof ArtViewActivity && page() != null);
    art = (ArtViewActivity)Host.top();
    scroll = (ArtScrollView)art.findViewById(R.id.scrArt);
  }

  private String page()
  {
    String url = ((WebView)((ArtScrollView)Host.top().findViewById(R.id.scrArt)).getChildAt(0)).getUrl();
    return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
  }

  @Test
  public void readNextPreviousAndBackThroughTheHistory()
  {
    openReader();
    IssueManager im = art.getIm();
    // The reader opens on the first article, and each article has its thumbnail file.
    assertEquals("art0.xhtml", page());
    for (ArtData data : im.ePubFormat.getArtList())
      assertTrue(data.thumb.exists());
    // With three articles, the third moveNext leaves the reader on art2.
    scroll.moveNext();
    scroll.moveNext();
    scroll.moveNext();
    Host.run(100);
    assertEquals("art2.xhtml", page());
    // The issue keeps the index last read.
    assertEquals(2, im.getState("lastIndex"));
    scroll.movePrev();
    Host.run(100);
    // Back walks the history in reverse, from art1 to art2, then art1 and art0; one more back
    // closes the reader.
    art.onBackPressed();
    assertEquals("art2.xhtml", page());
    art.onBackPressed();
    art.onBackPressed();
    assertEquals("art0.xhtml", page());
    art.onBackPressed();
    assertTrue(art.isFinishing());
  }

  @Test
  public void linksJumpAndOpenPdfPages()
  {
    openReader();
    // A file link to an article opens it and counts as a jump.
    assertTrue(scroll.openLink("file://" + art.getIm().ePubFormat.getArtList().get(2).file.getPath()));
    assertEquals("art2.xhtml", page());
    assertTrue(scroll.getWasJump());
    assertTrue(scroll.openLink("http://localhost:8765/pdf/garden-map.pdf"));
    // The PDF link shows the progress view until the first page is drawn.
    assertEquals(View.VISIBLE, art.findViewById(R.id.pdfProgressArt).getVisibility());
    PageSlideView slide = (PageSlideView)art.findViewById(R.id.slideArt);
    Host.waitFor("the PDF", () -> slide.getVisibility() == View.VISIBLE && slide.getDrawable() != null);
    assertEquals(View.GONE, art.findViewById(R.id.pdfProgressArt).getVisibility());
    // The page view must still show after the screen goes off and on.
    Host.screenOffAndOn();
    Host.run(500);
    assertEquals(View.VISIBLE, slide.getVisibility());
    Host.tap();
    // A tap brings up the bars; the scrubber label reads 1/3 on the first of three pages.
    Host.waitFor("the bars", () -> !Host.find("1/3").isEmpty());
    Host.click("Next");
    Host.waitFor("page 2", () -> !Host.find("2/3").isEmpty());
    // Back first steps back through the PDF pages, then returns to the article.
    art.onBackPressed();
    Host.waitFor("page 1", () -> !Host.find("1/3").isEmpty());
    art.onBackPressed();
    assertEquals(View.VISIBLE, scroll.getVisibility());
    assertEquals(View.GONE, slide.getVisibility());
  }

  @Test
  public void fontStepsStopAtBothEnds()
  {
    openReader();
    android.view.Menu menu = new android.widget.PopupMenu(art, scroll).getMenu();
    art.onCreateOptionsMenu(menu);
    // Five increments end at size 4, the top, where onMenuOpened disables the increase item.
    for (int i = 0; i < 5; i++)
      art.onOptionsItemSelected(menu.findItem(R.id.menuArtFontInc));
    art.onMenuOpened(0, menu);
    assertEquals(4, AppPref.getInstance().getTextSize());
    assertFalse(menu.findItem(R.id.menuArtFontInc).isEnabled());
    // Five decrements end at size 0, which disables decrease and enables increase again.
    for (int i = 0; i < 5; i++)
      scroll.fontDec();
    art.onMenuOpened(0, menu);
    assertEquals(0, AppPref.getInstance().getTextSize());
    assertFalse(menu.findItem(R.id.menuArtFontDec).isEnabled());
    assertTrue(menu.findItem(R.id.menuArtFontInc).isEnabled());
  }

  @Test
  public void searchListsTheArticlesThatHoldTheWords()
  {
    openReader();
    art.onOptionsItemSelected(new RoboMenu(art).add(0, R.id.menuArtSearch, 0, "Search"));
    Host.waitFor("the search", () -> Host.top() instanceof SearchViewActivity);
    // Searching with blank text gives the prompt.
    Host.click("Search");
    assertEquals(1, Host.find("Type a word to search for.").size());
    ((EditText)Host.top().findViewById(R.id.edtSearch)).setText("Coast");
    Host.click("Search");
    Host.waitFor("the hits", () -> !Host.find("Articles found: 2").isEmpty());
    // The first article, Winter gardens, does not contain the word.
    assertEquals(0, Host.find("Winter gardens").size());
    // A card with a missing thumbnail is shown and hidden at 8 by 8; a bitmap of that size
    // borrowed afterwards must not be handed out again by a later request.
    FoundItemView card = new FoundItemView(Host.top());
    card.setData(0, "", "none", 8, 8);
    card.onShow();
    card.onHide();
    android.graphics.Bitmap borrowed = BitmapBag.getInstance().getBitmap(8, 8);
    Host.run(300);
    assertNotSame(borrowed, BitmapBag.getInstance().getBitmap(8, 8));
    // Tapping a card opens a new reader on that article.
    Host.click("The year in pictures");
    Host.waitFor("the article", () -> Host.top() instanceof ArtViewActivity && Host.top() != art);
    assertEquals("art2.xhtml", page());
  }
}
