/*
 * Runs on a background thread: it downloads the image at the detail's "thumb" URL into
 * detail.thumb, then posts DetailRunnable to the UI thread. On any failure the failure is logged,
 * thumb keeps its previous value, and the UI step still runs.
 */
package com.lannoren.happy2011;

import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Loads the preview image of the detail screen in the background.
 */
final class DetailHolder implements Runnable {

    /** Detail activity. */
    OSLWDetail detail;

    DetailHolder(final OSLWDetail detail) {
        this.detail = detail;
    }

    @Override
    public final void run() {
        try {
            InputStream in = TagMatcher.httpGet(detail.info.getProperty("thumb")).getEntity().getContent();
            detail.thumb = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            TagMatcher.logDebug("DetailHolder: " + e.toString());
        }
        // No UI work is posted once the detail activity has been destroyed.
        if (!detail.destroyed)
            detail.runOnUiThread(new DetailRunnable(this));
    }
}
