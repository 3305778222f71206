package com.lannoren.happy2011;

import android.content.DialogInterface;

/**
 * Cancel operation in the set live wallpaper confirmation dialog box.
 */
final class CancelPreviewListener implements DialogInterface.OnClickListener {

  private OSLWPreview preview;
  
  /**
   * Configures the cancel preview listener.
   * @param activity OSLWPreview activity
   */
  CancelPreviewListener(final OSLWPreview activity) {
    preview = activity;
  }

  /**
   * Clears the option flag and its checkbox, then closes the dialog box.
   * @param dialog Confirmation dialog
   * @param which Selected button
   */
  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // The flag and the visible checkbox are both cleared, so they stay in step when the user
    // declines.
    preview.optionEnabled = false;
    preview.optionCheckBox.setChecked(false);
    dialog.dismiss();
  }
}
