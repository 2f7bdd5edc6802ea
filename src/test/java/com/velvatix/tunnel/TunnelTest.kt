/*
 * Runs the tunnel end to end under Robolectric against a local listening socket, covering the
 * start button, the quick-settings tile, the logs dialog and the paths that refuse to start. A
 * test writes a two-server config pointing at that socket, or at a port with no listener, launches
 * the main activity and presses start. startRequested then opens the requested LaunchVpn activity
 * and grants it VPN consent. Progress is polled through VpnManager.getState and isConnected with
 * until, and the status text, button label and enabled inputs are checked at each state.
 */
package com.velvatix.tunnel

import android.service.quicksettings.Tile
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.velvatix.tunnel.activities.ConfigImportFileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tunnel.VpnManager
import java.net.ServerSocket

/**
 * Class name matched against started intents to detect a tunnel launch.
 */
private val LAUNCH = com.slipkprojects.ultrasshservice.LaunchVpn::class.java.name

class TunnelTest : AppTest() {
    /**
     * Listens on an ephemeral loopback port with a backlog of 5; tests put its localPort into the
     * config so the tunnel's TCP connect succeeds.
     */
    private val sshServer = ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))

    /**
     * Binds an ephemeral port and closes it at once, giving a port number with no listener, so
     * connecting fails.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    private fun mainScreen(port: Int): AtxMainActivity {
        // Both servers use the same port; row 0 is the Proxy server and row 1 the Direct one.
        writeConfig("""{"Servers":[${server("127.0.0.1", port, "Proxy")}, ${server("127.0.0.1", port)}]}""")
        return launch()
    }

    private fun AtxMainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun startButtonStartsAndStopsTheTunnel() {
        val activity = mainScreen(sshServer.localPort)
        // Selecting row 1 is stored as LastSelectedServer 1, with tunnelType 1 for that server.
        activity.findViewById<android.widget.Spinner>(R.id.serverSpinner).setSelection(1)
        activity.findViewById<TextInputEditText>(R.id.username).setText("alice")
        activity.findViewById<TextInputEditText>(R.id.password).setText("secret")
        val start = activity.findViewById<Button>(R.id.activity_starterButtonMain)
        start.performClick()
        assertEquals(1, prefs.getInt("tunnelType", 0))
        assertEquals(sshServer.localPort.toString(), prefs.getString("sshPort", ""))
        assertEquals(1, prefs.getInt("LastSelectedServer", 0))
        // Takes the LaunchVpn intent from this activity's started intents and answers its consent
        // request with RESULT_OK.
        startRequested(activity)
        until("connected") { VpnManager.getState() == "CONECTADO" }
        assertEquals("Conectado", activity.text(R.id.status))
        assertEquals("PARAR", start.text.toString())
        // While connected, the username field and the server spinner are disabled, and stopping
        // enables them again.
        assertFalse(activity.findViewById<TextView>(R.id.username).isEnabled)
        assertFalse(activity.findViewById<android.widget.Spinner>(R.id.serverSpinner).isEnabled)

        // A second click on the same button stops the tunnel.
        start.performClick()
        until("stopped") { !VpnManager.isConnected() }
        assertEquals("Serviço parado", activity.text(R.id.status))
        assertEquals("INICIAR", start.text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.username).isEnabled)
    }

    @Test
    fun unreachableServerEndsNotConnectedWithTheError() {
        val activity = mainScreen(closedPort())
        activity.findViewById<Button>(R.id.activity_starterButtonMain).performClick()
        startRequested(activity)
        until("stopped") { VpnManager.getState() == "DESCONECTADO" }
        assertFalse(VpnManager.isConnected())
        assertEquals("Serviço parado", activity.text(R.id.status))
        // The failure is logged with a negative level and a message containing "Connect".
        assertTrue(VpnManager.getLogMessages().any { it.level.value < 0 && "Connect" in it.getString(app) })
    }

    @Test
    fun emptyCredentialsAreRefusedWhenInputPasswordIsSet() {
        val activity = mainScreen(sshServer.localPort)
        // Set after launch because the check is made when start is clicked.
        prefs.edit().putBoolean("inputPassword", true).commit()
        activity.findViewById<TextInputEditText>(R.id.username).setText("")
        activity.findViewById<Button>(R.id.activity_starterButtonMain).performClick()
        assertEquals("Usuário e/ou senha vazios", ShadowToast.getTextOfLatestToast())
        // The refusal shows the toast and starts no LaunchVpn.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.component?.className == LAUNCH })
    }

    @Test
    fun logsDialogListsTheHubLinesAndNewOnes() {
        // Lines logged before the screen exists are already in VpnManager's log and are listed
        // when the dialog opens.
        repeat(60) { VpnManager.logError("line $it") } // more than the dialog shows
        val activity = mainScreen(sshServer.localPort)
        activity.showLogsDialog()
        val list = findRecycler(ShadowDialog.getLatestDialog().window!!.decorView)
        val before = list.adapter!!.itemCount
        assertTrue(before >= 1)
        VpnManager.logError("second line")
        // A line logged while the dialog is open adds exactly one item.
        until("new line") { list.adapter!!.itemCount == before + 1 }
        // The list scrolls so that the new row is among the laid-out children.
        until("scrolled to the new line") { (0 until list.childCount).any { "second line" in (list.getChildAt(it) as TextView).text } }
    }

    /**
     * Depth-first search where runCatching turns a branch without a list into null, so the search
     * moves on to the next child.
     */
    private fun findRecycler(view: android.view.View): RecyclerView = when (view) {
        is RecyclerView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { findRecycler(view.getChildAt(it)) }.getOrNull() }
        else -> error("no list")
    }

    @Test
    fun tileStartsAndStopsTheTunnelAndShowsActiveWhileItRuns() {
        // The tile reads sshServer and sshPort straight from the preferences, with no main screen
        // involved.
        prefs.edit().putString("sshServer", "127.0.0.1").putString("sshPort", sshServer.localPort.toString()).commit()
        val tile = Robolectric.buildService(MyQSTileService::class.java).create().get()
        tile.onClick()
        startRequested()
        until("connected") { VpnManager.getState() == "CONECTADO" }
        // onStartListening refreshes the tile's state from the tunnel.
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        // No until here: the second click stops the tunnel before returning.
        assertFalse(VpnManager.isConnected())
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun configImportIsRefusedWhileTheTunnelRuns() {
        val activity = mainScreen(sshServer.localPort)
        activity.findViewById<Button>(R.id.activity_starterButtonMain).performClick()
        startRequested(activity)
        until("connected") { VpnManager.getState() == "CONECTADO" }
        // Only onCreate is run; while the tunnel is connected the activity finishes there and
        // toasts the service-running error.
        val import = Robolectric.buildActivity(ConfigImportFileActivity::class.java).create().get()
        assertTrue(import.isFinishing)
        assertEquals(app.getString(R.string.error_tunnel_service_execution), ShadowToast.getTextOfLatestToast())
    }
}
