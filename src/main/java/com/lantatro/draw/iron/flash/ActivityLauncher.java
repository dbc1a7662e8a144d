/*
 * Starts an activity for the given intent through one static call; nothing is ever instantiated.
 */
package com.lantatro.draw.iron.flash;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
