/*
 * Content observer that, on each change notification, makes its NotificationCounter recount and
 * logs the counter's type and new count.
 */
package com.lannoren.happy2011;

import android.database.ContentObserver;

final class UnreadCountObserver extends ContentObserver {

    private NotificationCounter counter;

    public UnreadCountObserver(NotificationCounter counter) {
        // A null Handler means onChange runs on whatever thread delivers the notification.
        super(null);
        this.counter = counter;
    }

    public final void onChange(boolean selfChange) {
        this.counter.refreshCount();
        TagMatcher.logDebug("event notifier: NEW EVENT! unread count now for [" + this.counter.type + "]=" + this.counter.count);
    }
}
