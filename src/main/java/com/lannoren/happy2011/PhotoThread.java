/*
 * Advances the photo elements for as long as config.animating stays true. Each round collects the
 * PhotoTransition entries from config.elements and calls showNextPhoto on all of them, or on one
 * at random when photoNextRandom is 1. It then waits photoNextTimeout minutes in 100 ms sleeps, so
 * clearing animating ends the thread within about 100 ms.
 */
package com.lannoren.happy2011;

import java.util.Vector;

// moves the photo elements to their next photo every photo_next_timeout while the wallpaper is shown
final class PhotoThread implements Runnable {
    // photo_next_timeout is in minutes
    static long timeUnit = 60000L;

    final AppConfig config;

    PhotoThread(AppConfig config) {
        this.config = config;
    }

    public final void run() {
        while (config.animating) {
            Vector elements = config.elements;
            Vector<PhotoTransition> photos = new Vector<PhotoTransition>();
            for (int i = 0; elements != null && i < elements.size(); i++) {
                Object element = elements.get(i);
                if (element instanceof PhotoTransition) {
                    photos.add((PhotoTransition) element);
                }
            }
            // With three photo elements and photoNextRandom set to 1, only one randomly picked
            // element changes in this round.
            if (AppConfig.photoNextRandom == 1 && photos.size() > 1) {
                PhotoTransition one = photos.get(TagMatcher.nextRandom(photos.size()));
                photos.clear();
                photos.add(one);
            }
            for (int i = 0; i < photos.size(); i++) {
                try {
                    photos.get(i).showNextPhoto();
                } catch (Exception ex) {
                    TagMatcher.logDebug("PhotoThread exp=" + ex.toString());
                }
            }
            // For example, a timeout of 5 gives 5 × 60000 = 300000 ms until the next round.
            long end = System.currentTimeMillis() + AppConfig.photoNextTimeout * timeUnit;
            while (config.animating && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    // An interrupt ends the thread.
                    return;
                }
            }
        }
    }
}
