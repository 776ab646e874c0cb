/*
 * Callbacks that IssueManager sends to each registered listener when an issue's status or progress
 * changes or its download is canceled.
 */
package pl.melterel.template;

public interface IssueListDataListener
{
  void onStatusChanged();

  void onProgressChanged();

  void onCanceled();
}
