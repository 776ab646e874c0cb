/*
 * Clicks on an issue's card or dialog, each naming the issue by its guid; IssueListActivity treats
 * buttonIndex 1 as the EPUB.
 */
package pl.melterel.template;

public interface IssueListItemClickListener
{
  void onButtonUniClick(String id, int buttonIndex);

  void onButtonCancelClick(String id);

  void onButtonSubscribeClick(String id);

  void onCoverClick(String id);

  void onCardClick(String id);

  void onButtonUpdateClick(String id, int buttonIndex);

  void onButtonDeleteClick(String id, int buttonIndex);
}
