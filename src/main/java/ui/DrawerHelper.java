package ui;

import android.app.Activity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.velvatix.tunnel.R;

/**
 * The main screen's drawer: after a configuration change it shows closed again.
 */
public final class DrawerHelper {
    private final Activity activity;

    public DrawerHelper(Activity activity) {
        this.activity = activity;
    }

    public void syncState() {
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        if (drawer != null) {
            drawer.closeDrawers();
        }
    }
}
