package pl.melterel.template;

/**
 * What an issue's card offers: buy, get, read, or the two formats of a multi-format issue.
 */
public enum IssueStatus
{
  /**
   * IssueManager.getStatus derives these from its formats; none is stored.
   */
  stNotPurchased, stPurchased, stDownloading, stPreparing, stDowloaded, stMultiFormat
}
