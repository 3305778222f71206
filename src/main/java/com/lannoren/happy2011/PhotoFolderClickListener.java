package com.lannoren.happy2011;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the photo folder selection when the source preference is clicked.
 */
final class PhotoFolderClickListener implements Preference.OnPreferenceClickListener {
  
  /** Photo folder preference. */
  private OSLWSettingsPhotoSource source;
  
  /**
   * Configures the source directory click listener.
   * @param wallpaperPhotoSource Photo source preferences screen
   */
  PhotoFolderClickListener(final OSLWSettingsPhotoSource
      wallpaperPhotoSource) {
    source = wallpaperPhotoSource;
  }

  /**
   * Displays the source folder selection dialog.
   * @param pref Selection button
   * @return Always true to process the clicked event
   */
  @Override
  public final boolean onPreferenceClick(final Preference pref) {
    Intent i = new Intent(source, OSLWSelectPhotoFolder.class);
    // Started for a result, so the source screen's onActivityResult receives the outcome with
    // request code 0.
    source.startActivityForResult(i, 0);
    // Always true, so the preference treats the click as handled.
    return true;
  }
}
