package com.lannoren.happy2011;

import android.content.Intent;
import android.preference.Preference;

/**
 * Triggered when the Editor button is clicked.
 * Launches the Editor activity.
 */
final class EditorClickListener implements Preference.OnPreferenceClickListener {

  /** Preferences activity. */
  private OSLWSettings settings;
  
  /**
   * Editor button click listener.
   * @param activity Settings activity
   */
  EditorClickListener(final OSLWSettings activity) {
    settings = activity;
  }

  /**
   * Opens the current wallpaper in the preview editor.
   * @param preference Editor button
   * @return False if storage is unavailable, true otherwise
   */
  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    boolean done = true;
    // Only the exact string "1" enables the editor. Any other value shows a warning and still
    // returns true.
    if (!"1".equals(settings.getString(R.string.supporteditor))) {
      TagMatcher.showAlert(settings, settings.getString(R.string.warning),
          settings.getString(R.string.noeditor));
    } else {
      // Standalone builds skip the storage check. Otherwise, missing storage shows an I/O error
      // and the click returns false.
      if (AppConfig.standalone || TagMatcher.isExternalStorageAvailable(true)) {
        String lwpFile = TagMatcher.readFirstLine(AppConfig.defaultFile);
        // Without a readable first line nothing opens, and true is still returned.
        if (lwpFile != null) {
          AnalyticsTracker.trackEvent("LWP_USAGE", "EDIT", lwpFile, 0);
          Intent intent = new Intent(settings, OSLWPreview.class);
          intent.putExtra("lwp", lwpFile);
          settings.startActivity(intent);
        }
      } else {
        TagMatcher.showIoError(settings);
        done = false;
      }
    }    
    return done;
  }
}
