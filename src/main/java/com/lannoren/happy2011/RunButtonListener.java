package com.lannoren.happy2011;

import android.view.View;

/**
 * Opens the "run as" menu (live wallpaper / play now).
 */
final class RunButtonListener implements View.OnClickListener {
    private OSLWPrompt prompt;

    RunButtonListener(final OSLWPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public final void onClick(View v) {
        prompt.openContextMenu(prompt.runButton);
    }
}
