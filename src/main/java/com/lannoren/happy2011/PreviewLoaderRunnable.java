package com.lannoren.happy2011;

/**
 * Loads launcher data for the preview and then continues on the UI thread.
 */
final class PreviewLoaderRunnable implements Runnable {
  
  /** Preview activity. */
  private OSLWPreview preview;
  
  /**
   * Configures the preview loading.
   * @param activity Current activity
   */
  PreviewLoaderRunnable(final OSLWPreview activity) {
    preview = activity;
  }

  /**
   * Loads the launcher data if needed and posts the UI task.
   */
  @Override
  public final void run() {
    // The launcher list is fetched once and then reused. The UI task is posted on every run,
    // whether or not loading happened.
    if (preview.launcherApps == null) {
      // load launchers
      preview.launcherApps = TagMatcher.getLauncherApps(preview);
    }
    // then continue on the UI thread
    preview.runOnUiThread(preview.launchersLoadedTask);    
  }
}
