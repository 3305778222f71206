package com.lannoren.happy2011;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

/**
 * Standalone build: opens the market page of the OwnSkin live wallpaper manager.
 */
final class GetOslwClickListener implements Preference.OnPreferenceClickListener {
    /** Market page of the manager app */
    static final String MARKET_URL = "market://search?q=ownskin";

    private OSLWSettings settings;

    GetOslwClickListener(final OSLWSettings settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        try {
            settings.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL)));
        } catch (ActivityNotFoundException e) {
        }
        return true;
    }
}
