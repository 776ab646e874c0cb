/*
 * Checks the order in which AsyncTaskQueue runs tasks, using tasks that sleep in the background
 * and record their name when done.
 */
package pl.melterel.template;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.melterel.template.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QueueTest extends AppTest
{
  private final List<String> order = new ArrayList<>();

  private QueueAsyncTask task(final String name, final long millis)
  {
    return new QueueAsyncTask()
    {
      protected Void doInBackground(Void... voids)
      {
        try
        {
          Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
          throw new IllegalStateException(e);
        }
        return null;
      }

      protected void onPostExecute(Void result)
      {
        // Recorded before super, because super tells the queue to start its next task.
        order.add(name);
        super.onPostExecute(result);
      }
    };
  }

  @Test
  public void runsOneAtATimeWithFirstTasksAhead()
  {
    AsyncTaskQueue queue = AsyncTaskQueue.getFoundRenderInstance();
    QueueAsyncTask a = task("a", 200);
    queue.addTask(a, false);
    queue.addTask(task("b", 0), false);
    // true puts c ahead of the waiting b, so the order is a, c, b.
    queue.addTask(task("c", 0), true);
    assertTrue(queue.taskIsRunning(a));
    Host.waitFor("the tasks", () -> order.size() == 3);
    assertEquals(Arrays.asList("a", "c", "b"), order);
  }

  @Test
  public void cancelDropsWaitingTasksAndRenewStopsWaiting()
  {
    AsyncTaskQueue queue = AsyncTaskQueue.getFoundRenderInstance();
    QueueAsyncTask a = task("a", 300), b = task("b", 0);
    queue.addTask(a, false);
    queue.addTask(b, false);
    queue.addTask(task("c", 0), false);
    // b is still waiting and is dropped; a is already running and still finishes.
    b.cancel();
    a.cancel();
    // renew drops the waiting c and lets d start without waiting for a, so d, which sleeps 0 ms,
    // ends before a's 300 ms.
    queue.renew();
    queue.addTask(task("d", 0), false);
    Host.waitFor("the tasks", () -> order.size() == 2);
    // Gives a dropped task time to show up in the order if it ran anyway.
    Host.run(100);
    assertEquals(Arrays.asList("d", "a"), order);
  }
}
