/*
 * A preference click opens a ColorPickerDialog for the "photo_frame_color" key, starting from the
 * current frame colour; the photo settings screen is passed as both arguments, and true marks the
 * click as handled.
 */
package com.lannoren.happy2011;

import android.preference.Preference;

/**
 * Opens the colour picker for the photo frame colour.
 */
final class FrameColorClickListener implements Preference.OnPreferenceClickListener {
    private OSLWSettingsPhoto photo;

    FrameColorClickListener(final OSLWSettingsPhoto photo) {
        this.photo = photo;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        new ColorPickerDialog(photo, photo, "photo_frame_color", AppConfig.photoFrameColor).show();
        return true;
    }
}
