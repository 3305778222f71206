/*
 * Handles the button click by starting the OSLWSettings activity, using the launcher prompt as the
 * context.
 */
package com.lannoren.happy2011;

import android.content.Intent;
import android.view.View;

/**
 * Opens the settings from the launcher screen.
 */
final class SettingButtonListener implements View.OnClickListener {
    private OSLWPrompt prompt;

    SettingButtonListener(final OSLWPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public final void onClick(View v) {
        prompt.startActivity(new Intent(prompt, OSLWSettings.class));
    }
}
