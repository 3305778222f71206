package com.lannoren.happy2011;

import android.content.DialogInterface;

/**
 * Closes the "no live wallpaper support" notice.
 */
final class NoLwpSupportListener implements DialogInterface.OnClickListener {
    private OSLWPrompt prompt;

    NoLwpSupportListener(final OSLWPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
