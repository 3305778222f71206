/*
 * Handles the button click only in the paid version: it disables the OSLWTabs component so its
 * launcher icon disappears, then closes the prompt. DONT_KILL_APP keeps the app's process alive
 * while the component state changes. In the free version the click does nothing.
 */
package com.lannoren.happy2011;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;

/**
 * Paid version only: hides the launcher icon and closes the launcher screen.
 */
final class HideButtonListener implements View.OnClickListener {
    private OSLWPrompt prompt;

    HideButtonListener(final OSLWPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public final void onClick(View v) {
        if (!AppConfig.paidVersion) {
            return;
        }
        prompt.getPackageManager().setComponentEnabledSetting(new ComponentName(prompt, OSLWTabs.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        prompt.finish();
    }
}
