package com.lannoren.happy2011;

import android.content.Intent;
import android.preference.Preference;

/**
 * Triggered when the Background Settings button is clicked.
 * Launches the background configuration activity.
 */
final class BackgroundSettingsClickListener implements Preference.OnPreferenceClickListener {

  /** Preferences activity. */
  private OSLWSettings settings;
  
  /**
   * Background settings button click listener.
   * @param activity Settings activity
   */
  BackgroundSettingsClickListener(final OSLWSettings activity) {
    settings = activity;
  }

  /**
   * Opens the background configuration, or warns if it is not supported. 
   * @param preference Background button
   * @return Always true to indicate the click was processed 
   */
  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    // The flag is a string resource. Only the exact value "1" opens the background screen; any
    // other value shows the warning instead.
    if ("1".equals(settings.getString(R.string.supportbgchange))) {
      Intent intent = new Intent(settings, OSLWSettingsBackground.class);
      settings.startActivity(intent);
    } else {
      TagMatcher.showAlert(settings, settings.getString(R.string.warning),
          settings.getString(R.string.nobgchange));
    }    
    // Both paths report the click as handled.
    return true;
  }
}
