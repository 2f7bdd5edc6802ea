/*
 * Reads the installed versionCode of the app's own package from PackageManager and lets a
 * NameNotFoundException reach the caller.
 */
package settings;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionUtils {
    private VersionUtils() {
    }

    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
}
