package setup;

import android.content.Context;

import com.velvatix.tunnel.Layoutapp;

import config.AppConfig;

/**
 * Brings the server list that the HTML page reads (JsonServers) in step with Config.json at start.
 */
public final class AppSetup {
    private AppSetup() {
    }

    public static void setup(Context context) {
        try {
            Layoutapp.Companion.writeServersJson(context, new AppConfig(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
