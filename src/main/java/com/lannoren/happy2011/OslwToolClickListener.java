/*
 * A preference click opens the tool web page through an ACTION_VIEW intent and returns true to
 * mark the click as handled.
 */
package com.lannoren.happy2011;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

/**
 * Opens the vendor's OwnSkin tool page.
 */
final class OslwToolClickListener implements Preference.OnPreferenceClickListener {
    private OSLWSettings settings;

    OslwToolClickListener(final OSLWSettings settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.lwpvendor.example/lwp_phone_tool.jsp"));
        settings.startActivity(intent);
        return true;
    }
}
