/*
 * Stand-in for the ad service, which is outside this project: it shows no ad and writes each request
 * to the log under the tag "AdLoader".
 */
package com.lantatro.draw.iron.flash;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import com.lantatro.draw.iron.flash.ads.AdConfig;

public final class AdLoader {
    private static final String TAG = "AdLoader";

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        Log.i(TAG, "No ad for " + activity.getLocalClassName() + " in " + describe(adLayout));
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig config) {
        Log.i(TAG, "No ad for " + activity.getLocalClassName() + " in " + describe(adLayout) + " (" + config + ")");
    }

    private static String describe(LinearLayout adLayout) {
        return adLayout == null ? "no layout" : adLayout.getResources().getResourceEntryName(adLayout.getId());
    }
}
