package pl.melterel.template;

/**
 * What an issue's card and dialog show, and the listeners told of its changes.
 */
public interface IssueListData
{
  String getId();

  String getDate();

  String getTitle();

  String getText();

  /**
   * The store's price, or an empty text when it is not known.
   */
  String getPrice();

  IssueStatus getStatus();

  boolean isMultiFormat();

  /**
   * The format read by default. For IssueManager it is always the EPUB.
   */
  IssueFormat getFirstFormat();

  /**
   * Null when the issue has no PDF.
   */
  IssueFormat getPdfFormat();

  int getProgress();

  String getPhase();

  void addListener(IssueListDataListener listener);

  void removeListener(IssueListDataListener listener);

  void genScaledPreview(int width, int height, GenScaledPreviewListener listener);
}
