/*
 * Application entry point: on process start it stores itself in a static field, then runs the
 * initializer and the setup step in that order. Last, it sets the app-wide default night mode from
 * the stored preference.
 */
package com.velvatix.tunnel;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import init.AppInitializer;

import settings.PrefsHelper;

import setup.AppSetup;

public final class AtxHttpApp extends Application {
    private static final String TAG;
    public static final AppCompanion Companion = new AppCompanion();
    private static AtxHttpApp instance;

    public static final class AppCompanion {
        private AppCompanion() {
        }
    }

    /**
     * Only the exact stored value "on" turns night mode on. Any other value, including null,
     * selects day mode, because equals is called on the literal.
     */
    private final void applyNightModeSetting(Context context) {
        AppCompatDelegate.setDefaultNightMode("on".equals(new PrefsHelper(context).getNightMode())
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppInitializer.initialize(this);
        AppSetup.setup(this);
        applyNightModeSetting(this);
    }

    static {
        TAG = AtxHttpApp.class.getSimpleName();
    }
}
