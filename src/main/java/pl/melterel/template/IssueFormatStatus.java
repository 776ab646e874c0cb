package pl.melterel.template;

/**
 * The state of one format of an issue on this device. A PDF is ready once downloaded; an EPUB
 * is prepared (unpacked) after it is downloaded.
 */
public enum IssueFormatStatus
{
  /**
   * IssueManager treats fstDownloading and fstPreparing as busy, the other three as idle.
   */
  fstNoData, fstDownloading, fstPreparing, fstDownloaded, fstReady
}
