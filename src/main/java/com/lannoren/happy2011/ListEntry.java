package com.lannoren.happy2011;

/**
 * Wallpaper list entry for the settings screen.
 */
final class ListEntry {

  /** Parent list adapter. */
  private WallpaperListAdapter adapter;
  /** Template name. */
  String label;
  /** Template number in the list. */
  int count;  
  
  /**
   * Configures the data for a particular template entry.
   * @param wallpaperListAdapter Parent list
   */
  ListEntry(final WallpaperListAdapter wallpaperListAdapter) {
    adapter = wallpaperListAdapter;
  }
}
