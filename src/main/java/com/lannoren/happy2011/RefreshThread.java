/*
 * Makes one pass over config.elements and calls onShake on each element that is enabled and not
 * hidden. Any exception, including a cast failure on an entry that is not a BaseLayer, is
 * swallowed, so the remaining elements still receive the shake.
 */
package com.lannoren.happy2011;

import java.util.Vector;

/*
 * Shake handler: each shown layer plays its shake sound or event.
 */
final class RefreshThread implements Runnable {
    private AppConfig config;

    RefreshThread(AppConfig config) {
        this.config = config;
    }

    public final void run() {
        Vector elements = config.elements;
        for (int i = 0; elements != null && i < elements.size(); i++) {
            try {
                BaseLayer element = (BaseLayer) elements.get(i);
                if (!element.isHidden() && element.enabled)
                    element.onShake();
            } catch (Exception ex) {
            }
        }
    }
}
