package pl.melterel.template;

import android.os.AsyncTask;

/**
 * A background task that an AsyncTaskQueue runs one at a time with the other tasks of the queue.
 */
public abstract class QueueAsyncTask extends AsyncTask<Void, Integer, Void>
{
  /**
   * Null while the task belongs to no queue; then onPostExecute and cancel do nothing.
   */
  protected volatile AsyncTaskQueue queue;

  /**
   * Subclasses call this last, so the queue starts its next task only when this one is done.
   */
  @Override
  protected void onPostExecute(Void result)
  {
    if (queue != null)
      queue.taskFinished(this);
  }

  /**
   * Drops a task still waiting in its queue; a running task is left to finish through
   * onPostExecute.
   */
  protected void cancel()
  {
    if (queue != null)
      queue.remove(this);
  }
}
