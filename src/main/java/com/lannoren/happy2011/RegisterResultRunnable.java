package com.lannoren.happy2011;

import android.app.AlertDialog;

/**
 * Displays the registration results.
 */
final class RegisterResultRunnable implements Runnable {
  
  /** Register activity. */
  final OSLWRegister register;

  /**
   * Configures the display for the signup results.
   * @param activity Register activity
   */
  RegisterResultRunnable(final OSLWRegister activity) {
    register = activity;
  }

  /**
   * Displays the result of the signup operation.
   */
  @Override
  public final void run() {
    // Any exception from dismissing is ignored, so the result is still shown even if the dialog is
    // gone.
    try { register.progressDialog.dismiss(); } catch (Exception e) { }
    // errorMessage must be non-null. A non-empty message takes priority over any server response.
    if (register.errorMessage.length() > 0) {
      // an error message was set; show it      
      register.showMessage(register.errorMessage);
    } else if (register.response == null) {
      // possible networking error
      register.showMessage(register.getString(R.string.neterr));
    } else {
      String value;
      // check response information
      value = (String)register.response.get("nicksugg");
      // A nickname suggestion takes priority over the signup code, and the code is not read in
      // that case.
      if ((value != null) && (value.length() > 0)) {
        register.showMessage(register.getString(R.string.nickuse) + " " + value);
        // fill in field with the suggestion
        register.nickField.setText(value);
        register.nickField.requestFocus();
      } else {
        value = (String)register.response.get("signuprsp");
        // On "0", the nickname and password are saved before the success dialog appears.
        if ("0".equals(value)) {
          // save user info
          TagMatcher.saveUserInfo(register,
              OSLWRegister.getFieldText(register.nickField),
              OSLWRegister.getFieldText(register.passwordField));
          // at this point, user account has been properly created
          new AlertDialog.Builder(register)
            .setIcon(R.drawable.option)
            .setTitle(R.string.signup)
            .setMessage(R.string.signupgood)
            .setPositiveButton("OK", new FinishClickListener2(this))
            .create()
            .show();
        } else if ("9999".equals(value)) {
          // generic network error      
          register.showMessage(register.getString(R.string.neterr));
        } else if ("9009".equals(value)) {
          // Nick already in use and no suggestions assigned
          register.showMessage(register.getString(R.string.nickuse2));
          // The rejected nickname is cleared and focus moves back to the field for a new entry.
          register.nickField.setText("");
          register.nickField.requestFocus();
        } else if ("9001".equals(value)) {
          // email is invalid!
          register.showMessage(register.getString(R.string.emailerr));
          register.emailField.setText("");
          register.emailField.requestFocus();
        } else if (("9007".equals(value)) || ("9008".equals(value))) {
          // date of birth rejected
          register.showMessage(register.getString(R.string.doberr));
        } else {          
          // An unlisted code is appended to the generic error text, so it stays visible to the
          // user.
          register.showMessage(register.getString(R.string.signuperr) + " " + value);
        }
      }
    }
  }
}
