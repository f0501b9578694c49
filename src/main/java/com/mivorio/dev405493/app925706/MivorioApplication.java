/*
 * Stores itself in a static field in onCreate, so getContext returns null until the application
 * object has been created.
 */
package com.mivorio.dev405493.app925706;

import android.app.Application;
import android.content.Context;

/**
 * The app's application object: hands its context to the helpers that have no other.
 */
public class MivorioApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
