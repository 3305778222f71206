package com.lannoren.happy2011;

import android.database.ContentObserver;

final class UnreadCountObserver extends ContentObserver {

    private NotificationCounter account;

    public UnreadCountObserver(NotificationCounter acount) {
        super(null);
        this.account = acount;
    }

    public final void onChange(boolean changeSelf) {
        this.account.playSound();
        TagMatcher.logDebug("event notifier: NEW EVENT! unread count now for [" + this.account.type + "]=" + this.account.count);
    }
}
