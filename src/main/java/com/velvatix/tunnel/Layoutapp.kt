/*
 * Hosts one full-screen WebView that loads an HTML page from the app's files directory and exposes
 * the inner JsBridge to its scripts under the name "atx", so the page drives the tunnel: start or
 * stop, logs, state, traffic counters, server choice and credentials. A server picked on the page
 * goes through returnConfigId into applyServerConfig, which copies that server's entry from
 * AppConfig into private preferences that the tunnel reads when it starts. onCreate and the page's
 * searchUpdate both run an update check; a response judged newer is written to Config.json, then
 * the page HTML and the JsonServers list are rebuilt from it and the activity is relaunched. A
 * file picked through offlineUpdate replaces Config.json and relaunches the same way.
 */
package com.velvatix.tunnel

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.TrafficStats
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.slipkprojects.ultrasshservice.LaunchVpn

import config.AppConfig

import helper.ServiceHelper

import kotlinx.coroutines.runBlocking

import me.dawson.proxyserver.ui.ProxySettings

import network.NetworkUtils
import control.TunnelControl

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import settings.PrefsHelper

import toast.StyledToast

import tunnel.VpnManager

import update.UpdateChecker

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader

import kotlin.system.exitProcess

class Layoutapp : AppCompatActivity() {

    // Costanti e variabili private
    private val encodedUrl = "aHR0cHM6Ly9hdHhob3N0LmNvbS5ici9hcGk/PQ=="
    /**
     * Private preferences wrapper; the bridge reads sshUser, sshPass and urlCheckuser through it,
     * and saveCredentials and applyServerConfig write through getPrefsPrivate. It is assigned in
     * onCreate before the WebView exists, so no bridge call can reach it uninitialised.
     */
    private lateinit var mConfig: PrefsHelper
    /**
     * Reassigned in handleUpdateResponse after a new Config.json is written, so bridge calls made
     * after an update read the new instance.
     */
    private lateinit var utils: AppConfig
    /**
     * Built once in onCreate and used only by isNewerVersion to read the installed version.
     */
    private lateinit var versionUtils: AppConfig

    private lateinit var serviceHelper: ServiceHelper
    private val prefsName = "MyPrefs"
    private val firstTimeKey = "isFirstTime"
    /**
     * Permission string written out as a literal; it is requested only on API 33 and above.
     */
    private val notificationPermission = "android.permission.POST_NOTIFICATIONS"
    private lateinit var myWebView: WebView
    /**
     * Request code for the file picker; onActivityResult handles only results that carry this
     * value.
     */
    private var requestCode = 0

    // Counted from the screen's start, so the first speed query is not the total since boot.
    private var lastRxBytes: Long = TrafficStats.getTotalRxBytes()
    private var lastTxBytes: Long = TrafficStats.getTotalTxBytes()

    /**
     * Decodes with Base64.DEFAULT and reads the bytes as UTF-8; malformed input makes
     * Base64.decode throw IllegalArgumentException.
     */
    private fun decodeBase64(encodedString: String): String {
        val decodedBytes = Base64.decode(encodedString, Base64.DEFAULT)
        return String(decodedBytes, Charsets.UTF_8)
    }

    inner class JsBridge(private val mContext: Context) {

        /**
         * Uses 1024-based units with two decimals: 1023 gives "1023 B" and 1536 gives "1.50 KB".
         * String.format uses the default locale, so the decimal separator can be a comma. Negative
         * values fall into the first branch.
         */
        private fun formatBytes(bytes: Long): String {
            return when {
                bytes < 1024 -> "$bytes B"
                bytes < 1024 * 1024 -> String.format("%.2f KB", bytes / 1024.0)
                bytes < 1024 * 1024 * 1024 -> String.format("%.2f MB", bytes / (1024.0 * 1024))
                else -> String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024))
            }
        }

        /**
         * Wraps each log message in its own object under the key "TIME"; two messages "a" and "b"
         * give [{"TIME":"a"},{"TIME":"b"}], and no messages give "[]".
         */
        @JavascriptInterface
        fun getlogs(): String {
            val logsArray = VpnManager.getLogMessages()
            val logsJsonArray = org.json.JSONArray()
            for (log in logsArray) {
                val logJsonObj = org.json.JSONObject().apply {
                    put("TIME", log)
                }
                logsJsonArray.put(logJsonObj)
            }
            return logsJsonArray.toString()
        }

        /**
         * Maps the current tunnel state to a string resource id and returns the localized text,
         * not a state code.
         */
        @JavascriptInterface
        fun getState(): String {
            val state = VpnManager.getState()
            return getString(VpnManager.getStateResId(state))
        }

        /**
         * Toggles the tunnel. When it is not connected, a network must be available and both
         * stored credentials must be non-empty before LaunchVpn starts; otherwise a short toast is
         * shown instead.
         */
        @JavascriptInterface
        fun startOrStop() {
            if (VpnManager.isConnected()) {
                TunnelControl.stop(mContext)
            } else {
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    val user = mConfig.getPrivString("sshUser")
                    val pass = mConfig.getPrivString("sshPass")
                    if (user.isNotEmpty() && pass.isNotEmpty()) {
                        val vpnIntent = Intent(mContext, LaunchVpn::class.java)
                        vpnIntent.action = Intent.ACTION_MAIN
                        mContext.startActivity(vpnIntent)
                    } else {
                        Toast.makeText(mContext, "Insira usuário e senha primeiro!", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(mContext, "Verifique sua conexão de rede!", Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JavascriptInterface
        fun getVersion(): String = utils.getVersion()

        /**
         * Opens the given URL in an external app through a chooser titled with R.string.connected,
         * not inside this WebView.
         */
        @JavascriptInterface
        fun openWebview(url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            this@Layoutapp.startActivity(Intent.createChooser(intent, getText(R.string.connected)))
        }

        /**
         * Receives the id of the server picked on the page; nothing changes if no server in
         * AppConfig has that id.
         */
        @JavascriptInterface
        fun returnConfigId(id: String) {
            (mContext as Layoutapp).applyServerConfig(id)
        }

        /**
         * Returns the file that writeServersJson produces; if no update has written it yet,
         * readText throws FileNotFoundException, which is an IOException.
         */
        @JavascriptInterface
        @Throws(IOException::class)
        fun readJsonServers(): String {
            val jsonServers = File(mContext.filesDir, "JsonServers")
            return jsonServers.readText()
        }

        /**
         * Returns the bytes received since the previous call, not divided by elapsed time, so the
         * "/s" label is only accurate when the page polls once per second. Example: last 10000,
         * now 12048, difference 2048, result "2.00 KB/s". The counter is shared, so two callers
         * polling at once each see a part of the traffic.
         */
        @JavascriptInterface
        fun getDownloadSpeed(): String {
            val currentRxBytes = TrafficStats.getTotalRxBytes()
            val rxDiff = currentRxBytes - lastRxBytes
            lastRxBytes = currentRxBytes
            return formatBytes(rxDiff) + "/s"
        }

        /**
         * Same scheme as getDownloadSpeed, using transmitted bytes and its own counter.
         */
        @JavascriptInterface
        fun getUploadSpeed(): String {
            val currentTxBytes = TrafficStats.getTotalTxBytes()
            val txDiff = currentTxBytes - lastTxBytes
            lastTxBytes = currentTxBytes
            return formatBytes(txDiff) + "/s"
        }

        /**
         * Returns an empty string when no address is found, so the page never receives null.
         */
        @JavascriptInterface
        fun getIPuser(): String = NetworkUtils.getIpAddress() ?: ""


        @JavascriptInterface
        fun getLogoUrl(): String = utils.getLogoUrl()

        /**
         * The page's background image URL comes from AppConfig.getFundoUrl.
         */
        @JavascriptInterface
        fun getBackUrl(): String = utils.getFundoUrl()

        @JavascriptInterface
        fun openHostShare() {
            val intent = Intent(mContext, ProxySettings::class.java)
            mContext.startActivity(intent)
        }

        /**
         * Posts {"user": <stored sshUser>} as JSON to the stored check URL and waits for the reply
         * on the bridge thread. It returns the response body; the literal string "null" when the
         * status is not successful, the body is missing or any exception occurs; and "" when no
         * URL is stored.
         */
        @JavascriptInterface
        fun getCheckuserDados(): String {
            val urlCheckUser = mConfig.getPrivString("urlCheckuser")!!
            if (urlCheckUser.isNotEmpty()) {
                try {
                    val jsonObject = JSONObject().apply {
                        put("user", mConfig.getPrivString("sshUser").toString())
                    }
                    val jsonString = jsonObject.toString()
                    val mediaType = "application/json".toMediaType()
                    val request = Request.Builder()
                        .url(urlCheckUser)
                        .post(jsonString.toRequestBody(mediaType))
                        .build()

                    // A new client is built on each call; use closes the response once its body
                    // has been read.
                    val client = OkHttpClient()
                    client.newCall(request).execute().use { response ->
                        return if (response.isSuccessful) {
                            response.body?.string() ?: "null"
                        } else {
                            "null"
                        }
                    }
                } catch (e: Exception) {
                    return "null"
                }
            }
            return ""
        }

        /**
         * Null values passed from the page reach SharedPreferences.putString, which removes the
         * key.
         */
        @JavascriptInterface
        fun setUserAndPass(username: String?, password: String?) {
            (mContext as Layoutapp).saveCredentials(username, password)
        }

        @JavascriptInterface
        fun clearLogs() {
            VpnManager.clearLog()
        }

        @JavascriptInterface
        fun orbius(): String {
            return "dorvan"
        }

        /**
         * Same call that onCreate makes, so a check started from the page behaves like the
         * automatic one.
         */
        @JavascriptInterface
        fun searchUpdate() {
            (mContext as Layoutapp).startUpdateCheck(false)
        }

        /**
         * Only opens the picker; the chosen file is handled in onActivityResult.
         */
        @JavascriptInterface
        fun offlineUpdate() {
            (mContext as Layoutapp).pickConfigFile()
        }

        @JavascriptInterface
        fun restartApp() {
            (mContext as Layoutapp).launchMainActivity()
        }

        /**
         * Passes applicationContext, so openApnSettings adds FLAG_ACTIVITY_NEW_TASK, which
         * starting an activity from a non-activity context needs.
         */
        @JavascriptInterface
        fun openApn() {
            openApnSettings(applicationContext)
        }

        fun openApnSettings(context: Context) {
            val intent = Intent("android.settings.APN_SETTINGS")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Accepts any MIME type; the result comes back to onActivityResult with requestCode.
     */
    fun pickConfigFile() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        startActivityForResult(intent, requestCode)
    }

    /**
     * Writes both keys as separate asynchronous edits; startOrStop later requires both to be
     * non-empty.
     */
    fun saveCredentials(username: String?, password: String?) {
        val prefs = mConfig.getPrefsPrivate()
        prefs.edit().putString("sshUser", username).apply()
        prefs.edit().putString("sshPass", password).apply()
    }

    /**
     * Ignores other request codes and cancelled picks. The picked content replaces Config.json as
     * UTF-8 text and the activity is relaunched; on an IOException the old file is kept, because
     * readUriContent rethrows before the write starts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            try {
                val content = readUriContent(data!!.data!!)
                val textFile = File(filesDir, "Config.json")
                FileOutputStream(textFile).use { fos ->
                    fos.write(content.toByteArray(Charsets.UTF_8))
                    fos.flush()
                }
                launchMainActivity()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Appends lines without separators, so line breaks are dropped; JSON survives this because
     * line breaks between tokens are only whitespace. The exception is logged and rethrown so the
     * caller does not write partial content.
     */
    private fun readUriContent(uri: Uri): String {
        val stringBuilder = StringBuilder()
        try {
            val inputStream = contentResolver.openInputStream(uri)
            BufferedReader(InputStreamReader(inputStream)).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    stringBuilder.append(line)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        }
        return stringBuilder.toString()
    }



    /**
     * Returns true whenever isSameVersion judges the "Version" field and the installed version to
     * differ. Malformed JSON or a missing "Version" key gives false, so no update is applied.
     */
    private fun isNewerVersion(responseJson: String): Boolean {
        return try {
            val currentVersion = versionUtils.getVersion()
            val json = JSONObject(responseJson)
            val newVersion = json.getString("Version")
            !versionUtils.isSameVersion(newVersion, currentVersion)
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Lives in the companion so it can be called with any Context and AppConfig, without an
     * activity instance.
     */
    companion object {
        @Throws(IOException::class, JSONException::class)
        fun writeServersJson(context: Context, utils: AppConfig) {
            val servidoresArray = utils.getServers()
            val resultArray = JSONArray()

            for (i in 0 until servidoresArray.length()) {
                val servidor = servidoresArray.getJSONObject(i)
                val nome = servidor.getString("Name")
                val imagem = servidor.getString("FLAG")
                val id = servidor.getString("id")
                val info = servidor.getString("Info")
                val User = servidor.getString("USER")
                val Pass = servidor.getString("PASS")
                val idOrdem = servidor.getString("id_ordem")
                val corCt = servidor.getString("corct")

                val modifiedServer = JSONObject().apply {
                    put("nome", nome)
                    put("image", imagem)
                    put("id", id)
                    put("info", info)
                    put("credentials", JSONObject().apply {
                        put("user", User)
                        put("password", Pass)
                    })
                    put("category", JSONObject().apply {
                        put("id", idOrdem)
                        put("color", corCt)
                    })
                }
                resultArray.put(modifiedServer)
            }

            // bufferedWriter truncates the file, so the list is replaced, not appended to.
            val file = File(context.filesDir, "JsonServers")
            file.bufferedWriter(Charsets.UTF_8).use { out ->
                out.write(resultArray.toString())
            }
        }
    }

    /**
     * Searches the servers in order for the given id and copies that entry's settings into private
     * preferences. Every field is read with getString, so a missing key throws JSONException back
     * through the bridge call after earlier edits have already been applied.
     */
    private fun applyServerConfig(id: String) {
        val prefs = mConfig.getPrefsPrivate()
        val servidoresArray = utils.getServers()
        for (i in 0 until servidoresArray.length()) {
            val servidor = servidoresArray.getJSONObject(i)
            val serverId = servidor.getString("id")
            val idOrdem = servidor.getString("id_ordem")
            val corCt = servidor.getString("corct")

            if (serverId == id) {
                val serverIp = servidor.getString("ServerIP")
                val serverPort = servidor.getString("ServerPort")
                val payload = servidor.getString("Payload")
                val proxyIp = servidor.getString("ProxyIP")
                val proxyPort = servidor.getString("ProxyPort")
                val sslPort = servidor.getString("SSLPort")
                val sni = servidor.getString("SNI")
                val checkUserUrl = servidor.getString("CheckUser")
                val info = servidor.getString("Info")
                val user = servidor.getString("USER")
                val pass = servidor.getString("PASS")

                // Stored credentials are replaced only when the server has both a user and a
                // password; otherwise the ones entered by the user stay.
                if (user.isNotEmpty() && pass.isNotEmpty()) {
                    prefs.edit().putString("sshUser", user).apply()
                    prefs.edit().putString("sshPass", pass).apply()
                }

                prefs.edit().putString("urlCheckuser", checkUserUrl).apply()
                prefs.edit().putString("sshServer", serverIp).apply()
                // Ssl and Tlsws servers connect on SSLPort and all others on ServerPort; for
                // example, Info "Proxy" with ServerPort "80" stores sshPort "80".
                if (info == "Ssl" || info == "Tlsws") {
                    prefs.edit().putString("sshPort", sslPort).apply()
                } else {
                    prefs.edit().putString("sshPort", serverPort).apply()
                }
                // "[app_host]" as proxy host or SNI stands for the server address, as on the main
                // screen.
                prefs.edit().putString("proxyRemoto", if (proxyIp == "[app_host]") serverIp else proxyIp).apply()
                prefs.edit().putString("proxyRemotoPorta", proxyPort).apply()
                prefs.edit().putString("proxyPayload", payload).apply()
                prefs.edit().putString("sslSNI", if (sni == "[app_host]") serverIp else sni).apply()

                // Maps Info to a tunnel type: Direct 1, Proxy 2, Ssl 3, Tlsws 4, and only Ssl
                // turns on the default payload. Any other Info value leaves both previous settings
                // unchanged.
                when (info) {
                    "Ssl" -> {
                        prefs.edit().putBoolean("usarDefaultPayload", true).apply()
                        prefs.edit().putInt("tunnelType", 3).apply()
                    }
                    "Proxy" -> {
                        prefs.edit().putBoolean("usarDefaultPayload", false).apply()
                        prefs.edit().putInt("tunnelType", 2).apply()
                    }
                    "Tlsws" -> {
                        prefs.edit().putBoolean("usarDefaultPayload", false).apply()
                        prefs.edit().putInt("tunnelType", 4).apply()
                    }
                    "Direct" -> {
                        prefs.edit().putBoolean("usarDefaultPayload", false).apply()
                        prefs.edit().putInt("tunnelType", 1).apply()
                    }
                }
                // Stops at the first match, so if ids repeat, the earliest entry wins.
                break
            }
        }
    }

    /**
     * Starts a fresh Layoutapp; FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
     * instance in the task.
     */
    private fun restartSelf() {
        val intent = Intent(applicationContext, Layoutapp::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Starts a new Layoutapp, then AtxMainActivity, then finishes this instance, so the screen
     * reloads with the new files. A missing activity shows a toast instead of crashing.
     */
    private fun launchMainActivity() {
        try {
            restartSelf()
            launchAtxMainActivity()
            finish()
        } catch (e: ActivityNotFoundException) {
            StyledToast.error(this, "Activity not found", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            StyledToast.error(this, e.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchAtxMainActivity() {
        val intent = Intent(applicationContext, AtxMainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Shows an info toast and hands UpdateChecker a callback that keeps isManualCheck. With false,
     * as both callers pass, check receives true.
     */
    private fun startUpdateCheck(isManualCheck: Boolean) {
        StyledToast.info(this, R.string.veriup, Toast.LENGTH_SHORT).show()

        // Il secondo paramento di UpdateChecker (una lambda) indica il tipo di funzione che accetta 1 parametro di tipo String,  e ritorna un tipo Unit e non necessita di dover essere scritta completamente, ad esempio: come è stato fatto sotto che usa direttamente al suo interno i parametri preesistenti della funzione chiamante come isManualCheck
        val updateCallback: (String?) -> Unit = { responseJson ->
            handleUpdateResponse(isManualCheck, responseJson)
        }
        val updateChecker = UpdateChecker(this, updateCallback)
        updateChecker.check(!isManualCheck)
    }

    /**
     * A null response throws inside the try and is only logged. A response containing the error
     * marker text, or one not judged newer, changes nothing.
     */
    private fun handleUpdateResponse(isManualCheck: Boolean, responseJson: String?) {
        try {
            if (!responseJson!!.contains("Error on getting data")) {
                if (isNewerVersion(responseJson)) {
                    // Config.json is written first and utils is rebuilt afterwards, so the HTML
                    // and the server list come from the new AppConfig instance; the block has no
                    // suspension points, so runBlocking simply runs it in place.
                    runBlocking {
                        val configFile = File(filesDir, "Config.json")
                        configFile.bufferedWriter(Charsets.UTF_8).use { out ->
                            out.write(responseJson)
                        }
                        utils = AppConfig(this@Layoutapp)
                        val htmlFile = File(filesDir, "html.html")
                        htmlFile.bufferedWriter(Charsets.UTF_8).use { out ->
                            out.write(decodeBase64(utils.getHtml()))
                        }
                        writeServersJson(this@Layoutapp, utils)
                        StyledToast.success(this@Layoutapp, R.string.updatesc, Toast.LENGTH_SHORT).show()
                        launchMainActivity()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does not call super, so Back never closes the screen directly; it builds a dialog in code
     * offering cancel, minimize and exit.
     */
    override fun onBackPressed() {
        val mainLayout = LinearLayout(this)
        mainLayout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        mainLayout.orientation = LinearLayout.VERTICAL

        // Main Linear Layout
        val buttonLayout = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            id = View.generateViewId()
            setPadding(16, 16, 16, 16)
        }

        val titleTextView = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            text = "Opções"
            textSize = 18f
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
        }

        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // One LayoutParams object with 16-pixel vertical margins is shared by all three buttons.
        layoutParams.setMargins(0, 16, 0, 16)

        val cancelButton = Button(this).apply {
            this.layoutParams = layoutParams
            id = View.generateViewId()
            text = getString(R.string.Cancelar)
            setBackgroundResource(R.drawable.borda)
        }

        val minimizeButton = Button(this).apply {
            this.layoutParams = layoutParams
            id = View.generateViewId()
            text = getString(R.string.minimize)
            setBackgroundResource(R.drawable.borda)
        }

        val exitButton = Button(this).apply {
            this.layoutParams = layoutParams
            id = View.generateViewId()
            text = getString(R.string.sair)
            setBackgroundResource(R.drawable.borda)
        }

        // A fresh local AppConfig, hiding the field of the same name, supplies the configured
        // colour each time the dialog opens.
        val utils = AppConfig(applicationContext)
        // Background Color
        var defaultColor = ContextCompat.getColor(this, R.color.blue)
        val colorString = utils.getColorHex()
        if (!TextUtils.isEmpty(colorString)) {
            try {
                defaultColor = Color.parseColor(colorString)
            } catch (e: IllegalArgumentException) {
                // In caso di stringa non valida resta il colore predefinito
            }
        }
        buttonLayout.setBackgroundColor(defaultColor)

        mainLayout.addView(buttonLayout)
        buttonLayout.addView(titleTextView)
        buttonLayout.addView(cancelButton)
        buttonLayout.addView(minimizeButton)
        buttonLayout.addView(exitButton)

        val dialogBuilder = AlertDialog.Builder(this, R.style.alert_dialog)
            .setView(mainLayout)
        val dialog = dialogBuilder.create()

        // Listeners are attached after create() because each one needs the dialog reference.
        cancelButton.setOnClickListener { dismissDialog(dialog, it) }
        minimizeButton.setOnClickListener { minimizeAndDismiss(dialog, it) }
        exitButton.setOnClickListener { exitApp(it) }


        dialog.show()
    }

    private fun dismissDialog(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Finishes the activity, so leaving the screen works like Back; the app process itself is not
     * stopped.
     */
    private fun minimizeAndDismiss(dialog: AlertDialog, view: View) {
        finish()
        dialog.dismiss()
    }

    /**
     * Closes every activity in the task and then ends the process with status 0.
     */
    private fun exitApp(view: View) {
        finishAffinity()
        exitProcess(0)
    }

    /**
     * The order matters: versionUtils, utils and mConfig are set before the WebView and its bridge
     * are created, and the update check runs last, after the page has started loading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        versionUtils = AppConfig(this)
        // Chiude l'activity se l'indirizzo codificato non corrisponde
        if (decodeBase64(encodedUrl) != "https://api-host.example/api?=") {
            finish()
        }
        serviceHelper = ServiceHelper(this)


        val sharedPreferences: SharedPreferences =
            getSharedPreferences(prefsName, MODE_PRIVATE)
        val isFirstTime = sharedPreferences.getBoolean(firstTimeKey, true)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TODO("VERSION.SDK_INT < M")
        }

        // Asks for the notification permission only on API 33 and above when it is not yet
        // granted; the result, with request code 1, is not handled in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(notificationPermission) != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(notificationPermission), 1)
            }
        }

        utils = AppConfig(this)
        mConfig = PrefsHelper(this)

        myWebView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }

            val htmlFile = File(filesDir, "html.html")
            // Returning true stops the WebView from loading the URL; only the local page stays
            // inside it, and any other link is handed to isLocalPage, which opens it externally.
            webViewClient = object : WebViewClient() {
                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return !isLocalPage(Uri.parse(url), htmlFile)
                }
            }
            webChromeClient = WebChromeClient()
            // Page scripts reach the bridge as window.atx, for example atx.getState().
            addJavascriptInterface(JsBridge(this@Layoutapp), "atx")
            // Loads the HTML saved by handleUpdateResponse; on a run where no update has written
            // it yet, there is no file to show.
            val htmlPath = "file://" + htmlFile.absolutePath
            loadUrl(htmlPath)
        }

        setContentView(myWebView)

        startUpdateCheck(false)
    }

    /**
     * Returns true only for a file URI whose path equals the HTML file's absolute path; because
     * Uri.path excludes the query, the page's path with "?x=1" appended still matches. Any other
     * URI is started as ACTION_VIEW in a new task, and false is returned even when no app can open
     * it.
     */
    private fun isLocalPage(uri: Uri, htmlFile: File): Boolean {
        if (uri.scheme == "file" && uri.path == htmlFile.absolutePath) {
            return true
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed only after super.onDestroy, so it is not kept alive once the
        // activity has gone.
        myWebView.destroy()
    }
}
