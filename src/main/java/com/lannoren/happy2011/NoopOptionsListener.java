package com.lannoren.happy2011;

import android.content.DialogInterface;

/**
 * Listener for the options at the PubStore dialogs. Does nothing.
 */
final class NoopOptionsListener implements DialogInterface.OnClickListener {
  
  /** PubStore activity. */
  private OSLWPubStore store;
  
  /**
   * Options for the PubStore dialogs.
   * @param activity PubStore screen
   */
  NoopOptionsListener(final OSLWPubStore activity) {
    // The store activity stays reachable for as long as the dialog keeps this listener.
    store = activity;
  }

 /**
  * Ignores the selected option.
  * @param dialog Dialog
  * @param which Dialog button
  */
  @Override
  public final void onClick(final DialogInterface dialog, final int which) {

  }
}
