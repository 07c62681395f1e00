package com.selbedex;

import android.util.Log;

/**
 * Stand-in for the analytics service, which this build cannot use: events are only written to
 * the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /** A category/action event with a label (may be null). */
    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, category + "/" + action + "/" + label);
    }
}
