package com.lantatro.draw.iron.flash;

import android.app.WallpaperManager;
import android.os.Build;

/**
 * What the device lets this app do.
 */
public final class DeviceCapabilities {
    private DeviceCapabilities() {
    }

    /**
     * True when the device has no wallpaper or does not let this app set it.
     */
    public static boolean isWallpaperRestricted() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(AndromoApplication.getInstance());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return !wallpaperManager.isWallpaperSupported() || !wallpaperManager.isSetWallpaperAllowed();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return !wallpaperManager.isWallpaperSupported();
        }
        return false;
    }
}
