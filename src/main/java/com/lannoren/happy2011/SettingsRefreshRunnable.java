package com.lannoren.happy2011;

/**
 * Finalizes the display of the settings UI.
 */
final class SettingsRefreshRunnable implements Runnable {
  
  /** Settings activity. */
  private OSLWSettings settings;
  
  /**
   * Configures the settings refresh task.
   * @param activity Current activity
   */
  SettingsRefreshRunnable(final OSLWSettings activity) {
    settings = activity;
  }

  /**
   * Sets up the preferences.
   */
  @Override
  public final void run() {
    // Called on the UI thread after SettingsLoaderRunnable has loaded the data.
    settings.setupPreferences();
  }
}
