/*
 * Counts thumbnail columns: the screen width in dp over 120 dp, rounded, never below one.
 */
package com.lantatro.draw.iron.flash;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * How many thumbnail columns fit the screen's width.
 */
public final class ColumnCalculator {
    private static final int THUMBNAIL_WIDTH_DP = 120;

    private ColumnCalculator() {
    }

    public static int calculate(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 1080 px at density 3 is 360 dp, so 3 columns.
        return Math.max(1, Math.round(metrics.widthPixels / metrics.density / THUMBNAIL_WIDTH_DP));
    }
}
