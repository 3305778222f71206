package com.lannoren.happy2011;

/**
 * Loads the settings to be displayed in the UI.
 */
final class SettingsLoaderRunnable implements Runnable {
  
  /** Settings activity. */
  private OSLWSettings settings;
  
  /**
   * Configures the settings loading.
   * @param activity Current activity
   */
  SettingsLoaderRunnable(final OSLWSettings activity) {
    settings = activity;
  }

  /**
   * Creates the engine once, reads its data and then posts the refresh task.
   */
  @Override
  public final void run() {
    // The engine is built only once. Later runs only post the refresh task again.
    if (settings.engine == null) {
      // delay processor consuming task until we must
      settings.engine = new AppConfig(settings);
      // The fields are filled only when reload returns 0. Otherwise they keep their previous
      // values.
      if (settings.engine.reload() == 0) {
        // available audio
        settings.soundEnabled = (settings.engine.getSoundLoadCount() > 0);
        // available images
        settings.photoCount = settings.engine.getPhotoCount();
        // available templates
        settings.templates = AppConfig.getTemplateProperties();
        settings.templateCount = AppConfig.getTotal();
      }
      // The engine is closed whether or not the reload succeeded.
      settings.engine.close();
    }    
    // The refresh is posted on every run, so the UI is rebuilt on the UI thread.
    settings.runOnUiThread(settings.refreshTask);      
  }
}
