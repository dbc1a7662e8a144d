package com.lantatro.draw.iron.flash;

import android.app.Activity;
import android.content.Intent;

/**
 * The platform's ways to set a wallpaper other than setting it directly.
 */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    /**
     * Whether an app takes a picture through the "Set picture as" chooser (ACTION_ATTACH_DATA).
     */
    public static boolean useSetAsChooser() {
        return resolves(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /**
     * Whether an app handles ACTION_SET_WALLPAPER, such as the system wallpaper picker.
     */
    public static boolean hasFallbackHandler() {
        return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    public static void launchFallbackHandler(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static boolean resolves(Intent intent) {
        return intent.resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
    }
}
