/*
 * These tests check that the main screen and the html-mode screen fetch the JSON at the config's
 * UpdateUrl and, when its Version differs from the stored "1", write Config.json, html.html and
 * JsonServers, show a toast and start screens again. A same-version answer or a failed fetch must
 * leave those files as they were and start nothing. A local TestHttp serves fixed routes; the
 * tests change the URL by rewriting the config before each check.
 */
package com.velvatix.tunnel

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tunnel.VpnManager
import java.net.*
import java.util.Base64

class UpdateTest : AppTest() {
    private val http = TestHttp()
    private val page = "<p>v2</p>"
    private fun cfg(version: String, url: String = "", extra: String = "") = """{"Version":"$version","UpdateUrl":"$url"$extra}"""
    /**
     * Version "2" with Html holding the page in base64 and one server on port 7; assertApplied
     * expects the decoded page and a server entry with id "7".
     */
    private val newCfg = cfg("2", extra = ""","Html":"${Base64.getEncoder().encodeToString(page.toByteArray())}","Servers":[${server("127.0.0.1", 7)}]""")
    private val newUrl = http.route("/new", text = newCfg)
    private val sameUrl = http.route("/same", text = cfg("1"))
    /**
     * Binds a free local port, then closes the socket as soon as its number is read, so no one
     * listens on that URL when it is fetched.
     */
    private val deadUrl = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}/" }

    @Before // no permission request among the started screens
    fun grant() = shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")

    @After
    fun closeHttp() = http.close()

    /**
     * Drains every recorded activity start until null, so each later call sees only new starts. It
     * is reversed to read in the order assertApplied expects, for example Layoutapp then
     * AtxMainActivity.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.shortClassName }.toList().asReversed()

    private fun assertApplied(vararg restarts: String) {
        // The update runs asynchronously, so this polls until Config.json holds the new config
        // before checking the other outputs.
        until("update") { file("Config.json").readText() == newCfg }
        assertEquals(page, file("html.html").readText())
        assertEquals("""[{"nome":"Direct 7","image":"","id":"7","info":"Direct","credentials":{"user":"","password":""},""" +
            """"category":{"id":"1","color":"#000000"}}]""", file("JsonServers").readText())
        assertEquals("Configuração atualizada!", (ShadowToast.getLatestToast().view as TextView).text.toString())
        // Short class names start with a dot, so the expected names get one too.
        assertEquals(restarts.map { ".$it" }, started())
    }

    // Waits for the fetch, then 1 s for the answer.
    private fun assertUnchanged(fetched: () -> Boolean) {
        // Only whether html.html exists is compared, since it may be absent before any update.
        val files = { listOf(file("Config.json").readText(), file("JsonServers").readText(), file("html.html").exists()) }
        val before = files()
        until("fetch", fetched)
        // The extra second lets a late write show up before the files are compared.
        val end = System.currentTimeMillis() + 1000
        until { System.currentTimeMillis() > end }
        assertEquals(before, files())
        assertEquals(listOf<String>(), started())
    }

    @Test
    fun mainScreenAppliesANewerConfigAtStart() {
        writeConfig(cfg("1", newUrl))
        launch()
        assertApplied("AtxMainActivity")
    }

    @Test
    fun mainScreenButtonSkipsSameVersionAndFailedFetchAndAppliesANewerOne() {
        writeConfig(cfg("1", sameUrl))
        val main = launch()
        // Launch already fetches sameUrl; its Version equals the stored one, so nothing may
        // change.
        assertUnchanged { http.requests.isNotEmpty() }
        writeConfig(cfg("1", deadUrl))
        call<Unit>(main, "checkUpdates", false)
        // The failed fetch is seen only through this log line.
        assertUnchanged { VpnManager.getLogMessages().any { "Error on getting data" in it.toString() } }
        writeConfig(cfg("1", newUrl))
        call<Unit>(main, "checkUpdates", false)
        assertApplied("AtxMainActivity")
    }

    @Test
    fun htmlModeAppliesANewerConfigAtStartAndRelaunches() {
        writeConfig(cfg("1", newUrl))
        buildActivity(Layoutapp::class.java).setup()
        assertApplied("Layoutapp", "AtxMainActivity")
    }

    @Test
    fun htmlSearchUpdateSkipsSameVersionAndFailedFetchAndAppliesANewerOne() {
        writeConfig(cfg("1", sameUrl))
        // The WebView is the first child of the content view; its "atx" bridge is the object the
        // page calls.
        val web = buildActivity(Layoutapp::class.java).setup().get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val atx = shadowOf(web as WebView).getJavascriptInterface("atx") as Layoutapp.JsBridge
        assertUnchanged { http.requests.isNotEmpty() }
        writeConfig(cfg("1", deadUrl))
        atx.searchUpdate() // silent: no log line
        // There is nothing to wait for, so only the 1 s pause applies.
        assertUnchanged { true }
        writeConfig(cfg("1", newUrl))
        atx.searchUpdate()
        assertApplied("Layoutapp", "AtxMainActivity")
    }
}
