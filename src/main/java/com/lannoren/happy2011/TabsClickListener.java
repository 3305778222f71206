package com.lannoren.happy2011;

import android.content.Intent;
import android.preference.Preference;

/**
 * Triggered when the Tabs settings button is clicked.
 * Launches the Tabs activity.
 */
final class TabsClickListener implements Preference.OnPreferenceClickListener {

  /** Preferences activity. */
  private OSLWSettings settings;
  
  /**
   * Tabs settings button click listener.
   * @param activity Settings activity
   */
  TabsClickListener(final OSLWSettings activity) {
    settings = activity;
  }

  /**
   * Opens the Tabs activity. 
   * @param preference Tabs button
   * @return Always true to indicate the click was processed 
   */
  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    Intent intent = new Intent(settings, OSLWTabs.class);
    // No flags are set, so OSLWTabs opens on top and settings stays on the back stack.
    settings.startActivity(intent);
    return true;
  }
}
