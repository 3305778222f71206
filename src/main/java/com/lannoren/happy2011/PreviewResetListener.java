package com.lannoren.happy2011;

import android.content.DialogInterface;

/**
 * Listener for the Reset button of the preview dialog.
 */
final class PreviewResetListener implements DialogInterface.OnClickListener {
  
  /** Preview activity. */
  private OSLWPreview preview;
  
  /**
   * Reset button listener.
   * @param activity Preview activity
   */
  PreviewResetListener(final OSLWPreview activity) {    
    // Reset acts on the engine the preview holds when the button is pressed, not when this
    // listener is built.
    preview = activity;
  }  

  /**
   * Calls the reset routine on button click.
   * @param dialog Dialog window
   * @param which The selected option
   */
  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // respond to user selection
    preview.engine.reset();    
  }
}
