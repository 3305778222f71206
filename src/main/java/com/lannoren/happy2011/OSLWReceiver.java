package com.lannoren.happy2011;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * A settings screen changed a preference: reload the preferences and the wallpaper.
 */
final class OSLWReceiver extends BroadcastReceiver {
    private ReloadHost host;

    OSLWReceiver(ReloadHost host) {
        this.host = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The preferences are reloaded before the reload is posted, so the wallpaper reloads with
        // the new values on the service's handler thread.
        AppConfig.loadPreferences(context.getSharedPreferences("OSLW", Context.MODE_PRIVATE));
        host.service.handler.post(new ReloadRunnable(host));
    }
}
