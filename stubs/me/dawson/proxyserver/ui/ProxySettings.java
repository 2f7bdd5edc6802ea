/*
 * Stand-in for the settings screen of the proxy-sharing library, which this project does not
 * have: a plain activity that says so. It shares no proxy.
 */
package me.dawson.proxyserver.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ProxySettings extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Proxy sharing is not part of this build.");
        setContentView(text);
    }
}
