package com.lannoren.happy2011;

import android.content.DialogInterface;

/**
 * Listener for the short availability dialog.
 */
final class ShowDialogListener implements DialogInterface.OnClickListener {
  
  /** PubStore activity. */
  private OSLWPubStore store;
  
  /**
   * Short availability dialog listener.
   * @param activity PubStore screen
   */
  ShowDialogListener(final OSLWPubStore activity) {
    store = activity;
  }

 /**
  * Responds to the short availability dialog.
  * @param dialog Availability message
  * @param which Dialog button
  */
  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // open up the long availability dialog  
    store.showDialog(3);
  }
}
