package com.lannoren.happy2011;

/**
 * Entry of the store list's thumbnail load queue.
 */
final class ListEntry {

  /** Parent list adapter. */
  private WallpaperListAdapter adapter;
  /** Thumbnail URL. */
  String thumbUrl;
  /** Position of the item in the list. */
  int position;  
  
  /**
   * Configures the data for a particular template entry.
   * @param wallpaperListAdapter Parent list
   */
  ListEntry(final WallpaperListAdapter wallpaperListAdapter) {
    // Only the adapter is set here. Callers fill in thumbUrl and position after construction.
    adapter = wallpaperListAdapter;
  }
}
