package com.lannoren.happy2011;

import android.content.Intent;
import android.preference.Preference;

/**
 * Triggered when the Share button is clicked.
 * Opens a chooser to share a link to the app.
 */
final class ShareClickListener implements Preference.OnPreferenceClickListener {

  /** Preferences activity. */
  private OSLWSettings settings;
  
  /**
   * Share button click listener.
   * @param activity Settings activity
   */
  ShareClickListener(final OSLWSettings activity) {
    settings = activity;
  }

  /**
   * Shares the app's market link as plain text.
   * @param preference Share button
   * @return Always true to indicate the click was processed
   */
  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    // getText keeps the resource as a CharSequence, so any styling is preserved.
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, settings.getText(R.string.share_app_title));
    // The link is built from the running package name, so every build shares its own store page.
    sendIntent.putExtra(Intent.EXTRA_TEXT, (settings.getText(R.string.share_app_title) + ": http://market.android.com/details?id="+settings.getPackageName()));
    // The chooser lets the user pick the app each time, under the sharetitle caption.
    settings.startActivity(Intent.createChooser(sendIntent, settings.getText(R.string.sharetitle)));    
    return true;
  }
}
