package com.lantatro.draw.iron.flash;

import android.app.Application;

/**
 * The application. Code without a context of its own, such as FileAssetProvider's error messages and
 * the device checks, reaches the resources through getInstance().
 */
public class AndromoApplication extends Application {
    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
