package com.lannoren.happy2011;

import android.content.DialogInterface;

/**
 * Listener for the shortcut dialog.
 */
final class ShortcutDialogListener implements DialogInterface.OnClickListener {
  
  /** Preview activity. */
  private OSLWPreview preview;
  /** The icon resource the dialog was shown with. */
  private final int iconRes;
  
  /**
   * Listener for items in the shortcut dialog.
   * @param activity OSLWPreview activity
   * @param imageRes Image resource identifier
   */
  ShortcutDialogListener(final OSLWPreview activity, final int imageRes) {
    preview = activity;
    iconRes = imageRes;
  }

  /**
   * Processes the selection of the shortcut menu.
   * @param dialog Dialog
   * @param which Selected dialog position
   */
  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // The dialog closes for every choice.
    dialog.dismiss();          
    // Only a dialog shown with the shortcut icon creates a shortcut. With any other icon, a
    // selection just closes the dialog.
    if (iconRes == R.drawable.shortcut) {
      preview.createShortcut();
    }
  }
}
