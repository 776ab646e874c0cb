package pl.melterel.template;

/**
 * The steps of ProdManager.loadFullAsync, in their order.
 */
public enum LoadStep
{
  /**
   * loadFullAsync reports lsIssues after the list and lsPrices at the very end.
   */
  lsConnect, lsIssues, lsPrices
}
