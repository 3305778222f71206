/*
 * Wraps one shared Google Analytics tracker in static methods, so callers can start it, record
 * page views and events, dispatch them and stop it without handling errors. The static field works
 * as a lifecycle flag. `start` creates and starts a tracker only when none exists. The tracking
 * calls and `dispatch` do nothing while it is null. `stop` clears it so a later `start` can run
 * again. Exceptions thrown by the tracker are caught and ignored, so failures stay silent.
 */
package com.lannoren.happy2011;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public final class AnalyticsTracker {
   private static GoogleAnalyticsTracker tracker = null;

   public static void stop() {
      try {
         if(tracker != null) {
            tracker.stop();
            // Cleared only after `stop` returns normally; if `stop` throws, the field keeps the
            // old tracker and a later `start` will not replace it.
            tracker = null;
            return;
         }
      } catch (SQLiteException ex) {
         ;
      } catch (Exception ex) {
         ;
      }

   }

   public static void start(Context context) {
      try {
         if(tracker == null) {
            tracker = GoogleAnalyticsTracker.getInstance();
            tracker.start("UA-XXXXXXXX-X", context);
            return;
         }
      } catch (SQLiteException ex) {
         ;
      } catch (Exception ex) {
         ;
      }

   }

   public static void trackPageView(String page) {
      try {
         if(tracker != null) {
            tracker.trackPageView(page);
            return;
         }
      } catch (SQLiteException ex) {
         ;
      } catch (Exception ex) {
         ;
      }

   }

   public static void trackEvent(String category, String action, String label, int value) {
      try {
         if(tracker != null) {
            tracker.trackEvent(category, action, label, value);
            return;
         }
      } catch (SQLiteException ex) {
         ;
      } catch (Exception ex) {
         ;
      }

   }

   public static void dispatch() {
      try {
         if(tracker != null) {
            tracker.dispatch();
            return;
         }
      } catch (SQLiteException ex) {
         ;
      } catch (Exception ex) {
         ;
      }

   }
}
