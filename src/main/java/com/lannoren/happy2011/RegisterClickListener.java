package com.lannoren.happy2011;

import android.app.ProgressDialog;
import android.view.View;

/**
 * Click listener of the Signup button.
 */
final class RegisterClickListener implements View.OnClickListener {

  /** Register activity. */
  private OSLWRegister register;
  
  /**
   * Configures a signup button click listener.
   * @param activity Register activity
   */
  RegisterClickListener(final OSLWRegister activity) {    
    register = activity;
  }

  /**
   * Shows a progress dialog and starts the signup task in the background.
   * @param v Signup button
   */
  @Override
  public final void onClick(final View v) {
    // The dialog is indeterminate and cancelable. It is stored on the activity so the result task
    // can dismiss it.
    register.progressDialog = ProgressDialog.show(register, null, register.getString(R.string.accessos), true, true);    
    // Each click starts a new thread, keeping the signup work off the UI thread.
    Thread t = new Thread(null, register.signupTask, "MagnetoBackground");
    t.start();
  }
}
