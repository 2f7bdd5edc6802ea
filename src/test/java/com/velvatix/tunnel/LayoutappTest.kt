/*
 * Robolectric tests of the HTML-mode screen and the JavaScript bridge it registers as atx on its
 * WebView. open writes a config, builds the screen, takes the bridge from the shadow WebView and
 * drains the queue of started activities, so each test sees only the activities it starts itself.
 * Tests call bridge methods directly and check preferences, toasts, files in the files dir, the
 * tunnel's state and the started intents.
 */
package com.velvatix.tunnel

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.*
import android.view.*
import android.webkit.WebView
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import tunnel.VpnManager
import java.io.File
import java.net.*
import java.util.Base64

class LayoutappTest : AppTest() {
    private lateinit var page: Layoutapp
    private lateinit var atx: Layoutapp.JsBridge
    /**
     * The WebView is taken to be the first child of android.R.id.content.
     */
    private val web get() = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    private fun open(config: String = "{}", intent: Intent? = null) {
        writeConfig(config)
        page = buildActivity(Layoutapp::class.java, intent).setup().get()
        atx = shadowOf(web).getJavascriptInterface("atx") as Layoutapp.JsBridge
        // Drains the activities started during setup.
        started()
    }

    /**
     * Pops started intents until none are left and names each by short class name, or by action
     * when it has no component. The list is reversed from the order the queue yields them.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }
        .map { it.component?.shortClassName ?: it.action }.toList().asReversed()

    private fun pref(vararg keys: String) = keys.map { prefs.getString(it, "") }

    @Test
    fun htmlUserIsSentToLayoutappWhichLoadsThePage() {
        // HtmlMode alone, with no Html page, must keep the user on the main screen.
        writeConfig("""{"HtmlMode":true}""") // no page: stays on the main screen
        buildActivity(AtxMainActivity::class.java).create()
        assertFalse(".Layoutapp" in started())
        val cfg = """{"HtmlMode":true,"Html":"${Base64.getEncoder().encodeToString("<p>oi</p>".toByteArray())}"}"""
        writeConfig(cfg)
        buildActivity(AtxMainActivity::class.java).create() // Android resumes no activity finished in onCreate
        // With a page present, the main screen decodes the Base64 text into html.html and then
        // starts Layoutapp.
        assertEquals("<p>oi</p>", file("html.html").readText())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(".Layoutapp", intent.component!!.shortClassName)
        open(cfg, intent)
        assertEquals("file://" + file("html.html").absolutePath, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun bridgeGettersReadTheHubConfigAndDevice() {
        open("""{"Version":"3.1","LogoUrl":"l.png","FundoUrl":"f.png"}""")
        VpnManager.logError("linha")
        // Each log entry becomes a TIME field holding the HH:mm:ss time and the message, for
        // example "12:00:00 linha".
        assertTrue(atx.getlogs().matches(Regex("""\[\{"TIME":"[\d:]{8} linha"}]""")))
        atx.clearLogs()
        file("JsonServers").writeText("[1]")
        var speed = listOf<String>()
        for (rx in listOf(100, 2148)) { // counted from the last call
            ShadowTrafficStats.setTotalRxBytes(rx)
            ShadowTrafficStats.setTotalTxBytes(rx / 4)
            speed = listOf(atx.getDownloadSpeed(), atx.getUploadSpeed())
        }
        // After clearLogs, getlogs gives "[]". Speed trace: the second pass sees 2148 - 100 = 2048
        // bytes received, shown as "2.00 KB/s", and 537 - 25 = 512 bytes sent, shown as "512 B/s".
        assertEquals(listOf("[]", "3.1", "l.png", "f.png", "[1]", "2.00 KB/s", "512 B/s"), with(atx) {
            listOf(getlogs(), getVersion(), getLogoUrl(), getBackUrl(), readJsonServers()) } + speed)
        // Either an IPv4 address not starting with 127, or empty when the device has none.
        assertTrue(atx.getIPuser().matches(Regex("(?!127\\.)(\\d+\\.){3}\\d+|")))
    }

    /**
     * Listens on a free loopback port so the tunnel has a server to connect to; use closes the
     * socket at the end.
     */
    @Test
    fun startOrStopNeedsNetworkAndCredentialsThenToggles() = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { ssh ->
        open("""{"Servers":[${server("127.0.0.1", ssh.localPort)}]}""")
        atx.returnConfigId("${ssh.localPort}")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetworkInfo
        // With no active network, the start is refused with a network toast. The real network info
        // is restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null)
        atx.startOrStop()
        assertEquals("Verifique sua conexão de rede!", ShadowToast.getTextOfLatestToast())
        shadowOf(cm).setActiveNetworkInfo(net)
        // An empty password refuses the start and leaves the state at Desconectado.
        atx.setUserAndPass("ana", "")
        atx.startOrStop()
        assertEquals("Insira usuário e senha primeiro!", ShadowToast.getTextOfLatestToast())
        assertEquals("Desconectado", atx.getState())
        atx.setUserAndPass("ana", "pw")
        atx.startOrStop()
        startRequested(page)
        // Polls until the bridge reports Conectado. The next startOrStop stops the tunnel and
        // clears the running flag.
        until { atx.getState() == "Conectado" }
        atx.startOrStop()
        assertEquals("Desconectado", atx.getState())
        assertFalse(VpnManager.isConnected())
    }

    @Test
    fun returnConfigIdAppliesServerThenCheckUserPosts() = TestHttp().use { http ->
        fun srv(n: Int, info: String, extra: String) = server("$n.example", n, info, extra)
        // There are four servers, one per tunnel type; server n has host n.example, and selecting
        // id n gives tunnelType n.
        open("""{"Servers":[${srv(1, "Direct", ""","USER":"ana","PASS":"pw","CheckUser":"${http.route("/ok", text = "{}")}"""")},
            ${srv(2, "Proxy", ""","USER":"bia","ProxyIP":"px","Payload":"GET /"""")},
            ${srv(3, "Ssl", ""","SSLPort":"443","SNI":"sni","CheckUser":"${http.route("/bad", 500, "x")}"""")},${srv(4, "Tlsws", ""","SSLPort":"8443","ProxyIP":"[app_host]","SNI":"[app_host]"""")}]}""")
        // No server is selected yet, so there is no check-user data.
        assertEquals("", atx.getCheckuserDados())
        for ((id, port) in listOf(1 to "1", 2 to "2", 3 to "443", 4 to "8443")) {
            atx.returnConfigId("$id")
            assertEquals(listOf("$id.example", port), pref("sshServer", "sshPort"))
            assertEquals(id, prefs.getInt("tunnelType", 0))
            // Only server 3, the Ssl one, sets usarDefaultPayload.
            assertEquals(id == 3, prefs.getBoolean("usarDefaultPayload", false))
            if (id == 1) assertEquals("{}", atx.getCheckuserDados())
            if (id == 2) assertEquals(listOf("px", "GET /"), pref("proxyRemoto", "proxyPayload"))
            // The check-user route that answers 500 makes the data read "null".
            if (id == 3) assertEquals(listOf("sni", "null"), pref("sslSNI") + atx.getCheckuserDados())
            // [app_host] in ProxyIP and in SNI is replaced by the server's host, 4.example.
            if (id == 4) assertEquals(listOf("4.example", "4.example"), pref("proxyRemoto", "sslSNI"))
        }
        assertEquals(listOf("ana", "pw"), pref("sshUser", "sshPass"))
        // Server 1's check-user request is recorded as its path followed by a JSON body holding
        // the user.
        assertEquals("/ok {\"user\":\"ana\"}", http.requests[0])
    }

    @Test
    fun bridgeOpensScreensAndOfflineUpdateReplacesConfig() {
        open()
        // openWebview wraps a VIEW intent for the URL in a chooser.
        atx.openWebview("https://a.example/")
        val chooser = shadowOf(app).nextStartedActivity
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, "https://a.example/"), listOf(chooser.action, view.action, view.dataString))
        atx.openHostShare()
        atx.openApn()
        atx.offlineUpdate()
        val pick = shadowOf(app).nextStartedActivity
        // openHostShare starts a component, openApn starts the APN settings action, and
        // offlineUpdate asks to pick content.
        assertEquals(listOf("me.dawson.proxyserver.ui.ProxySettings", "android.settings.APN_SETTINGS", Intent.ACTION_GET_CONTENT), started() + pick.action)
        val picked = File(app.cacheDir, "c.json").apply { writeText("""{"Version":"9","Servers":[${server("n.example", 7)}]}""") }
        // Returning a picked file replaces Config.json with the file's lines joined without
        // separators, then relaunches Layoutapp and the main screen.
        shadowOf(page).receiveResult(pick, RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals(picked.readLines().joinToString(""), file("Config.json").readText()) // read as one line
        val relaunch = listOf(".Layoutapp", ".AtxMainActivity")
        assertEquals(relaunch, started())
        // Building the main screen rewrites JsonServers from the new config, where the server on
        // port 7 is named Direct 7.
        buildActivity(AtxMainActivity::class.java).create()
        started() // the main screen's own permission request
        assertTrue("\"nome\":\"Direct 7\"" in atx.readJsonServers())
        // restartApp relaunches the same two activities.
        atx.restartApp()
        assertEquals(relaunch, started())
    }

    @Test
    fun backShowsOptionsToCancelMinimizeOrExit() {
        open()
        // Back offers three choices: Cancelar keeps the screen, Minimizar finishes it, and Sair
        // ends the process with status 0.
        backOption(page, "Cancelar")
        assertFalse(page.isFinishing)
        backOption(page, "Minimizar")
        assertTrue(page.isFinishing)
        assertEquals(0, exitStatus { backOption(page, "Sair") })
        assertTrue(page.isFinishing)
    }
}
