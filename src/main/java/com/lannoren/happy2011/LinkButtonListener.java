/*
 * Handles the button click by opening the market search URL shared with GetOslwClickListener; if
 * no activity can handle it, the exception is swallowed and the click does nothing.
 */
package com.lannoren.happy2011;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Free version: opens the market page of the OwnSkin manager app.
 */
final class LinkButtonListener implements View.OnClickListener {
    private OSLWPrompt prompt;

    LinkButtonListener(final OSLWPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public final void onClick(View v) {
        try {
            prompt.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GetOslwClickListener.MARKET_URL)));
        } catch (ActivityNotFoundException e) {
        }
    }
}
