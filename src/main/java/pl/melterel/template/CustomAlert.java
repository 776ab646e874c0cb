/*
 * Wraps AlertDialog so that a single object shows the message, receives its own button clicks and
 * records the last one.
 */
package pl.melterel.template;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with up to three buttons; after it closes, getResult tells which button closed it
 * (0 when none did).
 */
public class CustomAlert extends AlertDialog implements DialogInterface.OnClickListener
{
  private int result;

  public CustomAlert(Context context)
  {
    super(context);
  }

  public static CustomAlert showError(Context context, String message)
  {
    CustomAlert alert = new CustomAlert(context);
    // An error gets only an OK button, so its result is either the positive button or 0.
    alert.showAlert(message, context.getString(android.R.string.ok), null, null);
    return alert;
  }

  /**
   * A null label leaves that button out. The dialog is shown here, so callers must not call show
   * themselves.
   */
  public void showAlert(String message, String positive, String negative, String neutral)
  {
    setMessage(message);
    if (positive != null)
      setButton(BUTTON_POSITIVE, positive, this);
    if (negative != null)
      setButton(BUTTON_NEGATIVE, negative, this);
    if (neutral != null)
      setButton(BUTTON_NEUTRAL, neutral, this);
    show();
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // The Android button constants are all nonzero, so the starting value 0 still means no button
    // was pressed.
    result = which;
  }

  public int getResult()
  {
    return result;
  }
}
