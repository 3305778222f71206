package com.lannoren.happy2011;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// keeps the battery gauge in step with ACTION_BATTERY_CHANGED
final class BatteryChangeReceiver extends BroadcastReceiver {

    private BatteryLevelComponent gauge;

    BatteryChangeReceiver(BatteryLevelComponent gauge) {
        this.gauge = gauge;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"android.intent.action.BATTERY_CHANGED".equals(intent.getAction()))
            return;
        this.gauge.rawLevel = intent.getIntExtra("level", 0);
        this.gauge.levelScale = intent.getIntExtra("scale", 100);
        this.gauge.pluggedState = intent.getIntExtra("plugged", 0);
        int level = this.gauge.rawLevel * 100 / this.gauge.levelScale;
        this.gauge.batteryLevel = level;
        this.gauge.hundredsDigit = String.valueOf(level / 100);
        this.gauge.tensDigit = String.valueOf(level / 10 % 10);
        this.gauge.onesDigit = String.valueOf(level % 10);
        // while charging the level images are cycled, otherwise the one matching the level is drawn
        this.gauge.drawMode = this.gauge.pluggedState != 0 ? 2 : 1;
    }
}
