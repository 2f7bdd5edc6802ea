package helper;

import android.content.Context;

/**
 * Holds the application context for the HTML screen.
 */
public final class ServiceHelper {
    private final Context context;

    public ServiceHelper(Context context) {
        this.context = context.getApplicationContext();
    }
}
