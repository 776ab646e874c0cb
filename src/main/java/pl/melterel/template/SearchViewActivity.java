/*
 * Searches the text of an issue's articles on a background task and lists the hits as
 * FoundItemView cards. The intent names the issue by guid and gives indexes, the article-list
 * positions the search covers. Results are positions within indexes, and a tap on a card passes
 * that position with the same indexes to ArtViewActivity, so the reader opens on the same set of
 * articles. Each card gets onShow when it is added and onHide before the list is cleared or the
 * activity ends.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Finds the articles of an issue that hold all the words typed, each shown as a card; a tap on
 * one opens it in the reader.
 */
public class SearchViewActivity extends Activity implements FoundItemView.OnFoundClickListener
{
  private IssueManager im;
  private ArrayList<Integer> indexes;
  private EditText edtSearch;
  private TextView labInfo;
  private LinearLayout layResults;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    im = ProdManager.getInstance().findIssueByGuid(getIntent().getStringExtra("issueGuid"));
    // With no issue behind the guid the activity closes and the app restarts; the return leaves
    // the views unset, which onDestroy checks.
    if (im == null)
    {
      finish();
      CustomApplication.restart();
      return;
    }
    indexes = getIntent().getIntegerArrayListExtra("indexes");
    setContentView(R.layout.search_view);
    edtSearch = (EditText)findViewById(R.id.edtSearch);
    labInfo = (TextView)findViewById(R.id.labSearchInfo);
    layResults = (LinearLayout)findViewById(R.id.laySearchResults);
    findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        search(edtSearch.getText().toString());
      }
    });
  }

  private void clearResults()
  {
    for (int i = 0; i < layResults.getChildCount(); i++)
      ((FoundItemView)layResults.getChildAt(i)).onHide();
    layResults.removeAllViews();
  }

  private void search(String text)
  {
    clearResults();
    // Lowercased and split on runs of whitespace, so "  Coast  Sea " gives ["coast", "sea"]; blank
    // text splits to a single empty word.
    final String[] words = text.trim().toLowerCase(Locale.ROOT).split("\\s+");
    if (words[0].equals(""))
    {
      labInfo.setText(R.string.search_empty);
      return;
    }
    new AsyncTask<Void, Void, ArrayList<Integer>>()
    {
      @Override
      protected ArrayList<Integer> doInBackground(Void... voids)
      {
        ArrayList<Integer> found = new ArrayList<>();
        for (int pos = 0; pos < indexes.size(); pos++)
        {
          try
          {
            String body = new String(Files.readAllBytes(im.ePubFormat.getArtList().get(indexes.get(pos)).file.toPath()), StandardCharsets.UTF_8);
            // Tags become spaces so words on either side of markup don't run together, and text
            // inside a tag, attributes included, is never matched.
            body = body.replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
            // A hit needs every word: with ["coast", "sea"], an article holding only "coast" is
            // skipped.
            boolean all = true;
            for (String word : words)
              all &= body.contains(word);
            // Stores the position within indexes, not the article number: for indexes [4, 7, 9], a
            // hit in article 7 records 1.
            if (all)
              found.add(pos);
          }
          catch (IOException e)
          {
            // a missing article holds nothing
          }
        }
        return found;
      }

      @Override
      protected void onPostExecute(ArrayList<Integer> found)
      {
        labInfo.setText(found.isEmpty() ? getString(R.string.search_none) : getString(R.string.search_found, found.size()));
        int width = getResources().getDimensionPixelSize(R.dimen.foundThumbWidth);
        int height = getResources().getDimensionPixelSize(R.dimen.foundThumbHeight);
        for (int pos : found)
        {
          // Maps the stored position back through indexes to the article, for its title and
          // thumbnail.
          ArtData art = im.ePubFormat.getArtList().get(indexes.get(pos));
          FoundItemView item = new FoundItemView(SearchViewActivity.this);
          item.setData(pos, art.title, art.thumb.getPath(), width, height);
          item.setOnFoundClickListener(SearchViewActivity.this);
          layResults.addView(item);
          item.onShow();
        }
      }
    }.execute();
  }

  @Override
  public void onClick(int pos)
  {
    Intent intent = new Intent(this, ArtViewActivity.class);
    intent.putExtra("issueGuid", im.guid);
    intent.putIntegerArrayListExtra("indexes", indexes);
    intent.putExtra("artShowIndex", pos);
    startActivity(intent);
  }

  @Override
  protected void onDestroy()
  {
    // Null when onCreate returned early for a missing issue.
    if (layResults != null)
      clearResults();
    super.onDestroy();
  }
}
