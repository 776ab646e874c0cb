package pl.melterel.template;

/**
 * Listener of ProdManager's loading, told of each step as it finishes.
 */
public class ServerTaskListener extends TaskListener
{
  /**
   * Does nothing by default; a listener overrides it to follow the steps.
   */
  public void onLoadStepFinished(LoadStep step)
  {
  }
}
