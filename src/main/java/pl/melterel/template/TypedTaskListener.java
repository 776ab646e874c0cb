package pl.melterel.template;

/**
 * A TaskListener whose job ends with a result.
 */
public class TypedTaskListener<T> extends TaskListener
{
  /**
   * Does nothing by default. Only the no-argument constructor exists, so the inherited callbacks
   * have no parent and do nothing.
   */
  public void onFinished(T result)
  {
  }
}
