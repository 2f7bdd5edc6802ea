package com.velvatix.tunnel

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.nostra13.universalimageloader.core.ImageLoader
import com.slipkprojects.ultrasshservice.LaunchVpn
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tunnel.VpnManager
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** Base of the tests: the app as the host starts it, and the state that outlives one test reset. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("AtxPrivate", 0)

    @After
    fun resetStatics() {
        LaunchVpn.stop()
        VpnManager.clearLog()
        if (ImageLoader.getInstance().isInited) ImageLoader.getInstance().destroy()
    }

    fun file(name: String) = File(app.filesDir, name)

    fun writeConfig(json: String) = file("Config.json").writeText(json)

    fun server(host: String, port: Int, info: String = "Direct", extra: String = "") =
        """{"Name":"$info $port","FLAG":"","Info":"$info","id":"$port","id_ordem":"1","corct":"#000000",
           "USER":"","PASS":"","ServerIP":"$host","ServerPort":"$port","SSLPort":"$port","ProxyIP":"","ProxyPort":"",
           "Payload":"","SNI":"","CheckUser":""$extra}"""

    /** Sends the manifest's launcher intent, as a tap on the icon does. */
    fun launch(): AtxMainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(AtxMainActivity::class.java, intent).setup().get()
    }

    /** Runs the main looper until the condition holds. */
    fun until(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Starts the tunnel stand-in that was asked for, as the system would, and grants it the VPN. */
    fun startRequested(from: Activity? = null): LaunchVpn {
        val started = generateSequence { if (from != null) shadowOf(from).nextStartedActivity else shadowOf(app).nextStartedActivity }
        val intent = started.first { it.component?.className == LaunchVpn::class.java.name }
        val vpn = Robolectric.buildActivity(LaunchVpn::class.java, intent).setup().get()
        shadowOf(vpn).nextStartedActivityForResult?.let { shadowOf(vpn).receiveResult(it.intent, Activity.RESULT_OK, null) }
        return vpn
    }

    /** The button of a shown dialog that reads [text]. */
    fun Dialog.button(text: String): Button {
        fun find(view: View): Button? = when {
            view is Button && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(window!!.decorView)!!
    }

    /** Presses back, then the options dialog's button that reads [text], which closes the dialog. */
    fun backOption(activity: Activity, text: String) {
        shadowOf(activity).resetIsFinishing() // finished by the address check
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.button(text).performClick()
        check(!dialog.isShowing) { "dialog still shown" }
    }

    /** Runs the action and gives the status it tried to end the process with, or null. */
    fun exitStatus(action: () -> Unit): Int? {
        var status: Int? = null
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(code: Int) {
                status = code
                throw SecurityException("exit")
            }
        })
        try {
            action()
        } catch (e: SecurityException) {
        } finally {
            System.setSecurityManager(previous)
        }
        return status
    }

    inline fun <reified T> call(target: Any, name: String, vararg args: Any?): T? {
        val method = target.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
        method.isAccessible = true
        return method.invoke(target, *args) as T?
    }
}

/** An HTTP server on 127.0.0.1 that answers each path with a fixed status and body. */
class TestHttp : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val requests = CopyOnWriteArrayList<String>()

    init {
        server.start()
    }

    fun route(path: String, status: Int = 200, body: ByteArray): String {
        server.createContext(path) { exchange ->
            requests.add(path + " " + exchange.requestBody.readBytes().decodeToString())
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        return "http://127.0.0.1:${server.address.port}$path"
    }

    fun route(path: String, status: Int = 200, text: String) = route(path, status, text.toByteArray())

    override fun close() = server.stop(0)
}
