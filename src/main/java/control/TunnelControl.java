/*
 * Start goes through the LaunchVpn activity, while stop calls LaunchVpn.stop directly and ignores
 * its context.
 */
package control;

import android.content.Context;
import android.content.Intent;

import com.slipkprojects.ultrasshservice.LaunchVpn;

/**
 * Starts and stops the tunnel from any context, a service's included.
 */
public final class TunnelControl {
    private TunnelControl() {
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, LaunchVpn.class);
        intent.setAction(Intent.ACTION_MAIN);
        // NEW_TASK lets startActivity work from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void stop(Context context) {
        LaunchVpn.stop();
    }
}
