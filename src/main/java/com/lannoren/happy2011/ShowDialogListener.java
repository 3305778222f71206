package com.lannoren.happy2011;

import android.content.DialogInterface;

/**
 * Retry button of the store's network error dialog.
 */
final class ShowDialogListener implements DialogInterface.OnClickListener {
  
  /** PubStore activity. */
  private OSLWPubStore store;
  
  /**
   * Retry button listener.
   * @param activity PubStore screen
   */
  ShowDialogListener(final OSLWPubStore activity) {
    store = activity;
  }

 /**
  * Opens the login dialog again.
  * @param dialog Network error dialog
  * @param which Dialog button
  */
  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // Dialog id 3 must match the id that the store's onCreateDialog builds for the login dialog.
    store.showDialog(3);
  }
}
