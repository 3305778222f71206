package com.lannoren.happy2011;

import android.content.Intent;
import android.preference.Preference;

/**
 * Triggered when the Photo Settings button is clicked.
 * Launches the Photo mode configuration activity.
 */
final class PhotoSettingsClickListener implements Preference.OnPreferenceClickListener {

  /** Preferences activity. */
  private OSLWSettings settings;
  
  /**
   * Photo settings button click listener.
   * @param activity Settings activity
   */
  PhotoSettingsClickListener(final OSLWSettings activity) {
    settings = activity;
  }

  /**
   * Loads the Photo mode configuration info. 
   * @param preference Photo mode button
   * @return Always true to indicate the click was processed 
   */
  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    Intent intent = new Intent(settings, OSLWSettingsPhoto.class);
    // photoCount is set by SettingsLoaderRunnable only when the engine reload returns 0. Otherwise
    // the field's earlier value is passed.
    intent.putExtra("photonum", settings.photoCount);
    settings.startActivity(intent);
    return true;
  }
}
