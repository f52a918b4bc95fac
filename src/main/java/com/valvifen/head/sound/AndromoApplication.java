package com.valvifen.head.sound;

import android.app.Application;

/**
 * The application object. It keeps itself reachable for the parts of the app that have no context
 * of their own, such as providers' error messages and the connectivity checks.
 */
public class AndromoApplication extends Application {
    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null, so code running before the application is
        // created cannot use it.
        instance = this;
    }
}
