package init;

import android.content.Context;
import android.content.SharedPreferences;

import settings.PrefsHelper;

/**
 * Writes the defaults that the app reads back, where no value is stored yet.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void initialize(Context context) {
        SharedPreferences prefs = new PrefsHelper(context).getPrefsPrivate();
        if (!prefs.contains("modoNoturno")) {
            prefs.edit().putString("modoNoturno", "off").apply();
        }
    }
}
