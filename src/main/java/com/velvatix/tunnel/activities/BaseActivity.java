/*
 * Shared base for activities. Before a subclass sets its content, it applies night mode from
 * stored preferences to this activity alone. It also sets the title from the label declared for
 * the activity in the manifest.
 */
package com.velvatix.tunnel.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import settings.PrefsHelper;

public abstract class BaseActivity extends AppCompatActivity {
    protected void applyActivityLabel() {
        try {
            int labelRes = getPackageManager().getActivityInfo(
                getComponentName(), 
                PackageManager.GET_META_DATA).labelRes;
            // A label resource id of 0 means no label is declared, so the existing title is kept.
            if (labelRes != 0) {
                setTitle(labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void applyNightModeSetting() {
        // equals is called on the stored value, so getNightMode must not return null here. Only
        // "on" selects night mode.
        int nightMode = new PrefsHelper(this).getNightMode().equals("on")
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        // Unlike the app-wide default, this night mode applies only to this activity's delegate.
        this.getDelegate().setLocalNightMode(nightMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.applyNightModeSetting();
        this.applyActivityLabel();
    }
}
