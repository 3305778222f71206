package com.lannoren.happy2011;

import android.content.DialogInterface;

/**
 * Dialog listener for the preview activity. Does nothing.
 */
final class NoopDialogListenerA implements DialogInterface.OnClickListener {
  
  /** Preview activity. */
  private OSLWPreview preview;
  
  /**
   * Creates the listener.
   * @param activity OSLWPreview activity
   */
  NoopDialogListenerA(final OSLWPreview activity) {
    // The activity stays reachable for as long as the dialog keeps this listener.
    preview = activity;    
  }

  /**
   * Ignores the selection.
   * @param dialog Dialog
   * @param which Selected dialog position
   */
  @Override
  public final void onClick(final DialogInterface dialog, final int which) {

  }
}
