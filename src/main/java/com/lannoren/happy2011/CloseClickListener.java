package com.lannoren.happy2011;

import android.view.View;

/**
 * Click listener of the Cancel button.
 */
final class CloseClickListener implements View.OnClickListener {

  /** Register activity. */
  private OSLWRegister register;
  
  /**
   * Configures a signup cancel button click listener.
   * @param activity Register activity
   */
  CloseClickListener(final OSLWRegister activity) {    
    register = activity;
  }

  /**
   * Closes the activity.
   * @param v Cancel button
   */
  @Override
  public final void onClick(final View v) {
    // Only finishes the registration screen. No signup request is started from this button.
    register.finish();
  }
}
