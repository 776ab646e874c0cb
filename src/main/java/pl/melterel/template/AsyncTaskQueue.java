package pl.melterel.template;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Runs its QueueAsyncTasks one at a time, in the order they were added (or first, when asked).
 * Downloads, PDF pages and search thumbnails each have their own queue.
 */
public class AsyncTaskQueue
{
  /**
   * Separate queues, so a long download never holds up page rendering or search thumbnails.
   */
  private static final AsyncTaskQueue loadInstance = new AsyncTaskQueue();
  private static final AsyncTaskQueue pdfRenderInstance = new AsyncTaskQueue();
  private static final AsyncTaskQueue foundRenderInstance = new AsyncTaskQueue();

  private final LinkedList<QueueAsyncTask> waiting = new LinkedList<>();
  private QueueAsyncTask running;

  public static AsyncTaskQueue getLoadInstance()
  {
    return loadInstance;
  }

  public static AsyncTaskQueue getPdfRenderInstance()
  {
    return pdfRenderInstance;
  }

  public static AsyncTaskQueue getFoundRenderInstance()
  {
    return foundRenderInstance;
  }

  public synchronized void addTask(QueueAsyncTask task, boolean first)
  {
    // Set before adding, since startNext may start this task right away.
    task.queue = this;
    if (first)
      waiting.addFirst(task);
    else
      waiting.addLast(task);
    startNext();
  }

  public synchronized boolean taskIsRunning(QueueAsyncTask task)
  {
    return running == task;
  }

  /**
   * Drops the waiting tasks and lets the next task start without waiting for the running one,
   * whose end is then ignored.
   */
  public synchronized void renew()
  {
    waiting.clear();
    // The old running task's later taskFinished then no longer matches running, so it starts
    // nothing.
    running = null;
  }

  /**
   * Cancels every task of every queue: the waiting ones are dropped, the running ones are asked
   * to stop.
   */
  public static void cancelAll()
  {
    for (AsyncTaskQueue queue : new AsyncTaskQueue[] {loadInstance, pdfRenderInstance, foundRenderInstance})
    {
      ArrayList<QueueAsyncTask> tasks;
      // Copied under the lock and cancelled outside it, so the queue is not locked while each task
      // stops.
      synchronized (queue)
      {
        tasks = new ArrayList<>(queue.waiting);
        if (queue.running != null)
          tasks.add(queue.running);
      }
      for (QueueAsyncTask task : tasks)
        task.cancel();
    }
  }

  synchronized void remove(QueueAsyncTask task)
  {
    waiting.remove(task);
  }

  synchronized void taskFinished(QueueAsyncTask task)
  {
    if (running == task)
    {
      running = null;
      startNext();
    }
  }

  /**
   * Called with the queue's lock held; at most one task of this queue runs, though on the shared
   * thread pool.
   */
  private void startNext()
  {
    if (running == null && !waiting.isEmpty())
    {
      running = waiting.removeFirst();
      running.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }
}
