package com.velvatix.tunnel;

import android.content.SharedPreferences;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import control.TunnelControl;

import settings.PrefsHelper;

import tunnel.VpnManager;

public final class MyQSTileService extends TileService {
    private final void refreshTileState() {
        Tile tile = this.getQsTile();
        // Active while the tunnel runs, inactive otherwise.
        if (VpnManager.isConnected()) {
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            tile.setState(Tile.STATE_INACTIVE);
        }

        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        if (VpnManager.isConnected()) {
            TunnelControl.stop(this);
        } else {
            SharedPreferences prefs = new PrefsHelper(this).getPrefsPrivate();
            // the stored value is read but does not change what happens next
            prefs.getBoolean("inputPassword", false);
            TunnelControl.start(this);
        }
        // The tile is refreshed after a start and after a stop.
        this.refreshTileState();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        this.refreshTileState();
    }
}
