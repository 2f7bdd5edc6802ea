package settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import init.AppInitializer;

/**
 * The app's settings store: the private preferences that the tunnel and the screens share.
 */
public class PrefsHelper {
    private final Context context;

    public PrefsHelper(Context context) {
        this.context = context;
    }

    public SharedPreferences getPrefsPrivate() {
        return context.getSharedPreferences("AtxPrivate", Context.MODE_PRIVATE);
    }

    public String getPrivString(String key) {
        return getPrefsPrivate().getString(key, "");
    }

    /**
     * "on" or "off", written by AppInitializer.
     */
    public String getNightMode() {
        return getPrefsPrivate().getString("modoNoturno", null);
    }

    /**
     * Drops every setting and writes the defaults again.
     */
    public static void reset(Context context) {
        new PrefsHelper(context).getPrefsPrivate().edit().clear().commit();
        AppInitializer.initialize(context);
    }

    /**
     * Deletes the server list kept for the HTML page.
     */
    public static void clearServers(Context context) {
        new File(context.getFilesDir(), "JsonServers").delete();
    }
}
