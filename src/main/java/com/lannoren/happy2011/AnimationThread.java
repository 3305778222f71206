package com.lannoren.happy2011;

import java.util.Vector;

/*
 * Advances the layers (frames, movement, fade, spin) while the engine animates.
 * Drawing is done by the wallpaper engine and the preview.
 */
final class AnimationThread implements Runnable {
    private AppConfig config;

    AnimationThread(AppConfig config) {
        this.config = config;
    }

    public final void run() {
        // Runs until config.animating is cleared; the flag is read again on every pass.
        while (config.animating) {
            // The list is fetched again each pass, so a replaced list is picked up; a null list
            // skips updating for that pass.
            Vector elements = config.elements;
            for (int i = 0; elements != null && i < elements.size(); i++) {
                // An exception in one layer only skips that layer, so the rest still advance.
                try {
                    BaseLayer element = (BaseLayer) elements.get(i);
                    if (!element.isHidden() && element.enabled)
                        element.update();
                } catch (Exception ex) {
                }
            }
            try {
                // Whole milliseconds per frame, not counting update time; for example fps 25 gives
                // a 40 ms sleep.
                Thread.sleep(1000 / AppConfig.fps);
            } catch (Exception ex) {
            }
        }
    }
}
