/*
 * Stand-in for the legacy Google Analytics SDK tracker (libGoogleAnalytics.jar), which no registry
 * here serves. It keeps the page views and events of a started session in memory and sends nothing:
 * dispatch and stop drop what was kept.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
    private final List<String> pending = new ArrayList<String>();
    private String accountId;

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * context is ignored; the SDK tracker stores hits in a database opened through it.
     */
    public synchronized void start(String accountId, Context context) {
        this.accountId = accountId;
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        if (accountId != null) pending.add(category + "/" + action + "/" + label + "/" + value);
    }

    public synchronized void trackPageView(String page) {
        if (accountId != null) pending.add(page);
    }

    public synchronized void dispatch() {
        pending.clear();
    }

    public synchronized void stop() {
        pending.clear();
        accountId = null;
    }
}
