package com.lannoren.happy2011;

/*
 * Reloads the wallpaper engine off the UI thread.
 */
final class LoadThread implements Runnable {
    private ReloadHost host;

    LoadThread(ReloadHost host) {
        this.host = host;
    }

    public final void run() {
        host.load();
    }
}
