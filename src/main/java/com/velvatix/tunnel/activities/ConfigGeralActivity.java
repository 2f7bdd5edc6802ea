/*
 * Settings screen that shows the config layout and treats the action bar's up arrow as a back
 * press.
 */
package com.velvatix.tunnel.activities;

import android.os.Bundle;

import com.velvatix.tunnel.R;

public class ConfigGeralActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_config);
        // This requires a theme that supplies an action bar; otherwise getSupportActionBar returns
        // null here.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }
}
