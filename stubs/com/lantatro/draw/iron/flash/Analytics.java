/*
 * Stand-in for the analytics service, which is outside this project: it sends nothing and writes
 * each event to the log under the tag "Analytics".
 */
package com.lantatro.draw.iron.flash;

import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action) {
        Log.i(TAG, category + " | " + action);
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " | " + action + " | " + label);
    }
}
