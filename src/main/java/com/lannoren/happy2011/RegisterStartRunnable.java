package com.lannoren.happy2011;

/**
 * Performs the signup.
 */
final class RegisterStartRunnable implements Runnable {
  
  /** Register activity. */
  private OSLWRegister register;
  
  /**
   * Assigns the signup task to a thread.
   * @param activity Registration activity
   */
  RegisterStartRunnable(final OSLWRegister activity) {    
    register = activity;
  }

  /**
   * Launches the registration flow.
   */
  @Override
  public final void run() {
    // Runs the registration flow on whichever thread executes this task.
    register.start();
  }
}
