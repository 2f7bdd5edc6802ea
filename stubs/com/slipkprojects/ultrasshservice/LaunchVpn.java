/*
 * Stand-in for the start activity of the SSH tunnel library, which this project does not have.
 * It does not open an SSH session nor a VPN device: it asks for the VPN permission, then holds a
 * plain TCP connection to sshServer:sshPort from the app's settings in place of the SSH session,
 * and reports each state and a log line to the app's status hub (tunnel.VpnManager). stop() closes
 * the connection and reports not connected; so does the server closing it.
 */
package com.slipkprojects.ultrasshservice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import settings.PrefsHelper;
import tunnel.VpnLevel;
import tunnel.VpnManager;

public class LaunchVpn extends Activity {
    private static final int VPN_PERMISSION = 70;
    private static Socket socket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            startActivityForResult(permission, VPN_PERMISSION);
        } else {
            onActivityResult(VPN_PERMISSION, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            SharedPreferences prefs = new PrefsHelper(this).getPrefsPrivate();
            connect(prefs.getString("sshServer", ""), prefs.getString("sshPort", ""));
        } else {
            VpnManager.logError("VPN permission refused");
        }
        finish();
    }

    private static void connect(String host, String port) {
        Socket connection = new Socket();
        setSocket(connection);
        VpnManager.setRunning(true);
        VpnManager.updateState("INICIANDO", "Connecting to " + host + ":" + port,
                VpnLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        new Thread(() -> {
            try {
                connection.connect(new InetSocketAddress(host, Integer.parseInt(port)), 10000);
                VpnManager.updateState("CONECTADO", "Connected to " + host + ":" + port, VpnLevel.LEVEL_CONNECTED);
                while (connection.getInputStream().read() != -1) {
                    // the session's data is not used
                }
                if (isCurrent(connection)) {
                    VpnManager.logError("Connection closed by the server");
                }
            } catch (IOException | RuntimeException e) {
                if (isCurrent(connection)) {
                    VpnManager.logError(e.toString());
                }
            }
            if (isCurrent(connection)) {
                stop();
            }
        }).start();
    }

    private static synchronized void setSocket(Socket connection) {
        socket = connection;
    }

    private static synchronized boolean isCurrent(Socket connection) {
        return socket == connection;
    }

    private static synchronized Socket take() {
        Socket connection = socket;
        socket = null;
        return connection;
    }

    public static void stop() {
        Socket connection = take();
        if (connection == null) {
            return;
        }
        VpnManager.updateState("PARANDO", "Stopping", VpnLevel.LEVEL_NOTCONNECTED);
        try {
            connection.close();
        } catch (IOException e) {
            VpnManager.logError(e.toString());
        }
        VpnManager.setRunning(false);
        VpnManager.updateState("DESCONECTADO", "Not connected", VpnLevel.LEVEL_NOTCONNECTED);
    }
}
