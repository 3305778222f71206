/*
 * Background loader for a WallpaperListAdapter's loadQueue: it waits for entries, pops one, and
 * holds while the adapter is paused. It then fetches and decodes the thumbnail over HTTP, stores
 * it in the matching list item, and posts a refresh to the main thread. The loop ends when
 * stopRequested is set, or when the thread is interrupted during a wait or sleep.
 */
package com.lannoren.happy2011;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

// Thumbnail loader thread of a WallpaperListAdapter: takes the newest queued entry, downloads its preview
final class ListHolder extends Thread
{
    WallpaperListAdapter adapter;
    volatile boolean stopRequested = false;

    ListHolder(final WallpaperListAdapter _adapter)
    {
        adapter = _adapter;
    }

    @Override
    public final void run()
    {
        // Bound to the main looper, so ListRefreshRunnable runs on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            while (!stopRequested) {
                ListEntry entry;
                synchronized (adapter.loadQueue) {
                    if (adapter.loadQueue.isEmpty()) {
                        // The timed wait makes the loop recheck stopRequested at least every 500
                        // ms, even if nothing notifies the queue.
                        adapter.loadQueue.wait(500);
                        continue;
                    }
                    entry = (ListEntry) adapter.loadQueue.pop();
                }
                while (adapter.isPaused() && !stopRequested)
                    sleep(200);
                Bitmap bitmap = null;
                try {
                    InputStream in = TagMatcher.httpGet(entry.thumbUrl).getEntity().getContent();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    TagMatcher.logDebug("ListHolder: " + e.toString());
                }
                // A failed download leaves bitmap null and the entry is dropped. The position
                // check guards against a list that shrank meanwhile.
                if (bitmap != null && entry.position < adapter.getCount()) {
                    ThumbnailInfo item = (ThumbnailInfo) adapter.getItem(entry.position);
                    // The slot may now hold a different item, for example after a reset or a new
                    // page, so the bitmap is set only if the URL still matches.
                    if (entry.thumbUrl.equals(item.getPath())) {
                        item.setBitmap(bitmap);
                        handler.post(new ListRefreshRunnable(this));
                    }
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
