/*
 * Drives the main activity under Robolectric with configs written to Config.json, then checks what
 * its screen shows and what it stores. Each test writes a config, using the base class's server
 * helper and URLs served by a local TestHttp, and launches the activity through the launcher
 * intent. It then acts on views and reads back shared preferences, started intents, dialogs and
 * recorded requests. Asynchronous work such as image loading and the check-user lookup is awaited
 * with until, which idles the main looper until a condition holds. Tunnel cases also run the
 * requested LaunchVpn through startRequested.
 */
package com.velvatix.tunnel

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.slipkprojects.ultrasshservice.LaunchVpn
import me.dawson.proxyserver.ui.ProxySettings
import network.NetworkUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import tunnel.VpnManager
import java.io.File
import java.net.ServerSocket
import java.time.Duration

class MainScreenTest : AppTest() {
    /**
     * One local server per test instance; each test adds its own routes, and every request is
     * recorded with its body for the assertions.
     */
    private val http = TestHttp()
    /**
     * A real PNG is served as the background image, so its decoded width can be compared with the
     * width stored in the file's header.
     */
    private val png = File("src/main/res/drawable/lock.png").readBytes()

    /**
     * The generic return type lets each call site pick the view class without a cast.
     */
    private fun <T : View> AtxMainActivity.view(id: Int): T = findViewById(id)

    @Test
    fun serverListSelectionAndImages() {
        // The background URL serves the PNG, while the logo URL answers 404 with an empty body, so
        // the two images take the success and failure paths in one launch.
        writeConfig("""{"ShowProtocol":"true","FundoUrl":"${http.route("/bg.png", body = png)}",
            "LogoUrl":"${http.route("/logo.png", 404, "")}",
            "Servers":[${server("127.0.0.1", 1)}, ${server("127.0.0.1", 2, "Ssl")}]}""")
        var screen = launch()
        val spinner = screen.view<Spinner>(R.id.serverSpinner)
        // Two servers in the config give two rows; row 1 is the server with Info "Ssl" and port 2,
        // hence the name "Ssl 2".
        assertEquals(2, spinner.adapter.count)
        val row = spinner.adapter.getView(1, null, spinner)
        assertEquals("Ssl 2", row.findViewById<TextView>(R.id.itemName).text.toString())
        // The second label maps Info "Ssl" to a protocol string and is filled here because
        // ShowProtocol is "true".
        assertEquals("SSH_SSL", row.findViewById<TextView>(R.id.textView2).text.toString())
        spinner.setSelection(1)
        screen.view<Button>(R.id.activity_starterButtonMain).performClick()
        // Pressing start stores the spinner position under ServerPos, and the relaunch at the end
        // reads it back.
        assertEquals(1, prefs.getInt("ServerPos", 0))
        // Four tries of the failing logo, each asking twice: for the disk cache, then to decode.
        until("images") {
            http.requests.count { it.startsWith("/logo") } == 8 && screen.view<ImageView>(R.id.logoapp).drawable != null &&
                screen.view<ImageView>(R.id.fundoapp).drawable != null
        }
        // All eight logo requests failed, yet the logo view still holds a drawable, and this
        // checks its width.
        assertEquals(48, screen.view<ImageView>(R.id.logoapp).drawable.intrinsicWidth)
        // PNG keeps the image width as a big-endian int at byte offset 16, after the 8-byte
        // signature and the IHDR chunk's length and type, so the decoded drawable must keep the
        // file's pixel width.
        assertEquals(java.nio.ByteBuffer.wrap(png, 16, 4).int, screen.view<ImageView>(R.id.fundoapp).drawable.intrinsicWidth)
        screen = launch()
        // A fresh activity restores the position saved under ServerPos rather than starting at 0.
        assertEquals(1, screen.view<Spinner>(R.id.serverSpinner).selectedItemPosition)
    }

    @Test
    fun credentialsAreKeptOrTakenFromTheServerAndTheEyeTogglesThePassword() {
        // The helper emits an empty USER/PASS pair; replacing it gives the server its own
        // credentials, and the extra field sets ProxyIP to the [app_host] placeholder.
        writeConfig("""{"Servers":[${server("127.0.0.1", 1, "Proxy", ",\"ProxyIP\":\"[app_host]\"").replace("\"USER\":\"\",\"PASS\":\"\"", "\"USER\":\"su\",\"PASS\":\"sp\"")}]}""")
        val screen = launch()
        val user = screen.view<TextInputEditText>(R.id.username)
        val pass = screen.view<TextInputEditText>(R.id.password)
        user.setText("bob")
        pass.setText("pw")
        // saveCredentials is private, so it is invoked by reflection; it copies the two fields
        // into sshUser and sshPass.
        call<Unit>(screen, "saveCredentials")
        assertEquals("bob" to "pw", prefs.getString("sshUser", "") to prefs.getString("sshPass", ""))
        // With both fields emptied, pressing start stores the selected server's USER and PASS
        // instead.
        user.setText("")
        pass.setText("")
        screen.view<Button>(R.id.activity_starterButtonMain).performClick()
        assertEquals("su" to "sp", prefs.getString("sshUser", "") to prefs.getString("sshPass", ""))
        assertEquals("127.0.0.1", prefs.getString("proxyRemoto", "")) // the placeholder stands for the server
        val eye = screen.view<View>(R.id.mostrarsenha)
        // Each click flips the password field between the visible and masked input types, so two
        // clicks bring it back to masked.
        eye.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pass.inputType)
        eye.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, pass.inputType)
    }

    /**
     * Opens the popup through its private method and returns the button from the newest dialog, so
     * each call works on a freshly shown menu.
     */
    private fun AtxMainActivity.menuButton(id: Int): Button {
        call<Unit>(this, "showPopupMenu")
        return ShadowDialog.getLatestDialog().findViewById(id)
    }

    @Test
    fun menuButtonsDoTheirActionsOrHideWhenOff() {
        writeConfig("""{"VpnEnabled":true,"ContactUrl":"https://contact.test/","WebUrl":"https://web.test/"}""")
        val screen = launch()
        val started = shadowOf(screen)
        // Drains the intents started during launch, so each nextStartedActivity below returns only
        // what a menu click caused.
        generateSequence { started.nextStartedActivity }.count()
        // Hidden because this config does not set CheckUserEnabled.
        assertEquals(View.GONE, screen.menuButton(R.id.checkuser).visibility)
        screen.menuButton(R.id.btn_vpn).performClick()
        assertEquals(ProxySettings::class.java.name, started.nextStartedActivity.component!!.className)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Contact and web each start a chooser that wraps an intent whose data is the configured
        // URL.
        for ((id, url) in listOf(R.id.btn_contact to "https://contact.test/", R.id.btnAbrirWebView to "https://web.test/")) {
            screen.menuButton(id).performClick()
            val chooser = started.nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(url, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        }
        screen.menuButton(R.id.btn_apn).performClick()
        // This intent is read from the application's shadow, not the activity's, because it is
        // started through the application context.
        assertEquals("android.settings.APN_SETTINGS", shadowOf(app).nextStartedActivity.action)
        screen.menuButton(R.id.btn_restart).performClick()
        assertEquals(AtxMainActivity::class.java.name, started.nextStartedActivity.component!!.className)

        // The picked file's JSON is stored as Config.json with its line break removed, and the
        // main activity is then started again.
        screen.menuButton(R.id.btn_offline).performClick()
        val pick = started.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picked = File(app.cacheDir, "new.json").apply { writeText("{\"Version\":\"9\",\n\"CheckUserEnabled\":true}") }
        started.receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals("{\"Version\":\"9\",\"CheckUserEnabled\":true}", file("Config.json").readText())
        assertEquals(AtxMainActivity::class.java.name, started.nextStartedActivity.component!!.className)

        // Without VpnEnabled, ContactUrl and WebUrl, those three buttons are gone, while
        // CheckUserEnabled makes check-user usable.
        file("Config.json").writeText("{\"CheckUserEnabled\":true}")
        val plain = launch()
        for (id in listOf(R.id.btn_vpn, R.id.btn_contact, R.id.btnAbrirWebView)) assertEquals(View.GONE, plain.menuButton(id).visibility)
        plain.menuButton(R.id.checkuser).performClick()
        until("check-user dialog") { ShadowDialog.getLatestDialog().findViewById<View>(R.id.app_user_limite) != null }
    }

    /**
     * Converts a named font color through Html so the expected value comes from the same span type
     * the screen uses, without a hard-coded integer.
     */
    private fun color(html: String) = (android.text.Html.fromHtml(html) as Spanned).let { it.getSpans(0, it.length, ForegroundColorSpan::class.java).last().foregroundColor }

    /**
     * The last span is used because the asserted color sits on the final part of the text.
     */
    private fun TextView.lastColor() = (text as Spanned).getSpans(0, text.length, ForegroundColorSpan::class.java).last().foregroundColor

    @Test
    fun checkUserShowsLimitExpiryAndDaysOrItsErrors() {
        // count_connection varies per route, and limiter_user stays 2, so a count of 1 is under
        // the limit and 3 is over it.
        fun reply(user: String, count: Int) =
            """{"username":"$user","count_connection":"$count","limiter_user":"2","expiration_date":"2027-01-31","expiration_days":"10"}"""
        val ok = http.route("/ok", text = reply("alice", 1))
        // Removes the helper's empty CheckUser key and appends one with the local URL, so the
        // server carries exactly one CheckUser entry.
        writeConfig("""{"CheckUserEnabled":true,"Servers":[${server("127.0.0.1", 1, extra = ",\"CheckUser\":\"$ok\"").replace("\"CheckUser\":\"\",", "")}]}""")
        val screen = launch()
        screen.view<TextInputEditText>(R.id.username).setText("alice")
        // One second of looper time after typing a username lets the screen copy the server's
        // CheckUser URL into App_checkuser.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(ok, prefs.getString("App_checkuser", ""))
        // Stores the URL to query, opens the dialog through its private method and waits until the
        // three text views satisfy shows; the views are returned for color checks.
        fun check(url: String, shows: (Map<Int, TextView>) -> Boolean): Map<Int, TextView> {
            prefs.edit().putString("App_checkuser", url).commit()
            call<Unit>(screen, "showCheckUserDialog")
            val dialog = ShadowDialog.getLatestDialog()
            val views = listOf(R.id.app_user_limite, R.id.app_Vencimento, R.id.app_dias_check).associateWith { dialog.findViewById<TextView>(it) }
            until(url) { shows(views) }
            return views
        }
        val views = check(ok) { "1 | 2" in it[R.id.app_user_limite]!!.text }
        // The lookup is sent as a JSON body carrying the typed username under "user".
        assertTrue(http.requests.any { it == "/ok {\"user\":\"alice\"}" })
        assertEquals(color("<font color=\"green\">x</font>"), views[R.id.app_user_limite]!!.lastColor())
        assertEquals("Vencimento: 2027-01-31", views[R.id.app_Vencimento]!!.text.toString())
        assertEquals("Dias restantes: 10", views[R.id.app_dias_check]!!.text.toString())
        // A reply whose username is "not exist" is shown as a not-found message instead of
        // figures.
        check(http.route("/gone", text = reply("not exist", 0))) { "Usuário não encontrado" in it[R.id.app_Vencimento]!!.text }
        // A 500 status with an empty body ends in the generic error text.
        check(http.route("/err", 500, "")) { "Ocorreu um erro" in it[R.id.app_Vencimento]!!.text }
        val overUrl = http.route("/over", text = reply("alice", 3))
        val stopped = check(overUrl) { "3 | 2" in it[R.id.app_user_limite]!!.text }
        assertEquals(color("<font color=\"red\">x</font>"), stopped[R.id.app_user_limite]!!.lastColor())
        // Without a running tunnel, going over the limit only colors the count red and starts no
        // LaunchVpn.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == LaunchVpn::class.java.name })

        // A bound local socket accepts the tunnel's TCP connection, so the state reaches CONECTADO
        // before the over-limit reply is checked.
        ServerSocket(0).use { ssh ->
            prefs.edit().putString("sshServer", "127.0.0.1").putString("sshPort", "${ssh.localPort}").commit()
            control.TunnelControl.start(screen)
            startRequested()
            until("connected") { VpnManager.getState() == "CONECTADO" }
            val over = check(overUrl) { "3 | 2" in it[R.id.app_user_limite]!!.text }
            assertEquals(color("<font color=\"red\">x</font>"), over[R.id.app_user_limite]!!.lastColor())
            // Over the limit while connected, the check also ends the connection.
            assertFalse(VpnManager.isConnected())
        }
    }

    @Test
    fun connectivityChangeShowsTheIpAndTheNetworkLabel() {
        val screen = launch()
        // The shadowed manager lets each case set the active network that the screen reads on the
        // broadcast.
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Sets the network, sends the connectivity broadcast and idles the looper so the receiver
        // has updated the screen before the label is read.
        fun label(info: NetworkInfo?): String {
            manager.setActiveNetworkInfo(info)
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            shadowOf(Looper.getMainLooper()).idle()
            return screen.view<TextView>(R.id.textViewOperatorInfo).text.toString()
        }
        // Builds a connected network of the given type; its extra info, such as an APN host name,
        // is what the mobile label is derived from.
        fun network(type: Int, extra: String?) = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
            .also { shadowOf(it).setExtraInfo(extra) }
        assertEquals("Wi-Fi", label(network(ConnectivityManager.TYPE_WIFI, null)))
        assertEquals(NetworkUtils.getIpAddress() ?: "", screen.view<TextView>(R.id.textViewIpAddress).text.toString())
        // A mobile network with a host name is labelled from that name in upper case, and without
        // extra info the generic mobile-data label is shown.
        assertEquals("CLARO", label(network(ConnectivityManager.TYPE_MOBILE, "claro.com.br")))
        assertEquals("Dados móveis", label(network(ConnectivityManager.TYPE_MOBILE, null)))
        // With no active network the label is empty and the IP line shows a lost-connection
        // message.
        assertEquals("", label(null))
        assertEquals("Conexão perdida", screen.view<TextView>(R.id.textViewIpAddress).text.toString())
    }

    @Test
    fun backKeyOffersCancelMinimizeAndExit() {
        val screen = launch()
        // Cancel keeps the activity, Minimize finishes it, and Exit finishes it and asks to end
        // the process with status 0, which exitStatus intercepts.
        backOption(screen, "Cancelar")
        assertFalse(screen.isFinishing)
        backOption(screen, "Minimizar")
        assertTrue(screen.isFinishing)
        assertEquals(0, exitStatus { backOption(screen, "Sair") })
        assertTrue(screen.isFinishing)
    }
}
