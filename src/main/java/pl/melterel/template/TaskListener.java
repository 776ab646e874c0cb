package pl.melterel.template;

/**
 * Callbacks of a background job. Each one does nothing, or hands on to the parent listener when
 * one is given, so a wrapper overrides only what it changes.
 */
public class TaskListener
{
  /**
   * May be null. Then every callback does nothing.
   */
  private final TaskListener parent;

  public TaskListener()
  {
    this(null);
  }

  public TaskListener(TaskListener parent)
  {
    this.parent = parent;
  }

  /**
   * Each callback hands on unchanged, so a subclass that overrides one must call super to keep the
   * parent informed.
   */
  public void onFinished()
  {
    if (parent != null)
      parent.onFinished();
  }

  public void onError(int error, String errorMessage)
  {
    if (parent != null)
      parent.onError(error, errorMessage);
  }

  public void onCanceled()
  {
    if (parent != null)
      parent.onCanceled();
  }

  public void onProgress(int progress, int max)
  {
    if (parent != null)
      parent.onProgress(progress, max);
  }
}
