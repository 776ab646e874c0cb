package pl.melterel.template;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server for the length of a file with a HEAD request. A length that is not known is 0,
 * which only turns off the download's progress; the download itself then reports any error.
 */
class FileSizeTask extends QueueAsyncTask
{
  private final String url;
  private final boolean secure;
  private TypedTaskListener<Integer> listener;
  private volatile int length;

  public FileSizeTask(String url, boolean secure)
  {
    this.url = url;
    this.secure = secure;
  }

  public void setTaskListener(TypedTaskListener<Integer> listener)
  {
    this.listener = listener;
  }

  @Override
  protected Void doInBackground(Void... params)
  {
    try
    {
      // When secure, http is turned into https; an https URL is left as it is.
      HttpURLConnection connection = (HttpURLConnection)new URL(secure ? url.replace("http://", "https://") : url).openConnection();
      connection.setRequestMethod("HEAD");
      // An unknown length comes back as -1 and is stored as 0.
      length = Math.max(connection.getContentLength(), 0);
      connection.disconnect();
    }
    catch (IOException e)
    {
      length = 0;
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result)
  {
    // Without a listener the length is dropped.
    if (listener != null)
      listener.onFinished(length);
    super.onPostExecute(result);
  }
}
