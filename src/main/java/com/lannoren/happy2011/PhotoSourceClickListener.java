/*
 * A preference click starts the OSLWSettingsPhotoSource activity from the photo settings screen
 * and returns true to mark the click as handled.
 */
package com.lannoren.happy2011;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the photo source settings.
 */
final class PhotoSourceClickListener implements Preference.OnPreferenceClickListener {
    private OSLWSettingsPhoto photo;

    PhotoSourceClickListener(final OSLWSettingsPhoto photo) {
        this.photo = photo;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        photo.startActivity(new Intent(photo, OSLWSettingsPhotoSource.class));
        return true;
    }
}
