/*
 * Main screen of an SSH tunnel client. The user picks a server from the JSON config, enters
 * credentials and starts or stops the tunnel, while the screen shows network, status and account
 * details. onCreate either hands off to Layoutapp, when an HTML layout is configured and saved, or
 * builds the views through initViews, registers a connectivity receiver and a local update
 * receiver, and calls updateUi. Server fields and credentials go into private preferences through
 * saveServerSelection, saveCredentials and saveLastServer before startVpn launches LaunchVpn.
 * VpnManager then calls back into stateChanged, which updates the status, locks the inputs and
 * starts fetchUserInfo and checkAppAccess. Config updates, whether from UpdateChecker or from a
 * picked file, overwrite Config.json in filesDir and restart the activity.
 */
package com.velvatix.tunnel

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Html
import android.text.InputType
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvatix.tunnel.activities.BaseActivity
import com.google.android.material.textfield.TextInputEditText
import com.slipkprojects.ultrasshservice.LaunchVpn
import config.AppConfig
import control.TunnelControl
import html.HtmlManager
import image.ImageLoaderConfig
import image.ImageOptions
import image.RemoteImageLoader
import kotlinx.coroutines.runBlocking
import me.dawson.proxyserver.ui.ProxySettings
import network.NetworkUtils
import org.json.JSONException
import org.json.JSONObject
import settings.PrefsHelper
import settings.VersionUtils
import setup.AppSetup
import toast.StyledToast
import tunnel.VpnLevel
import tunnel.VpnManager
import ui.DrawerHelper
import ui.LogAdapter
import ui.ServerSpinnerAdapter
import update.UpdateChecker
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min
import kotlin.system.exitProcess

/**
 * Listens for clicks, checkbox changes and tunnel state. It is registered with VpnManager only
 * between onResume and onPause, so stateChanged arrives only while the screen is in front.
 */
class AtxMainActivity : BaseActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener, VpnManager.VpnStateListener {

    companion object {
        private val TAG: String = AtxMainActivity::class.java.simpleName
    }

    private lateinit var startButton: Button
    private lateinit var usernameField: TextInputEditText
    private lateinit var passwordField: TextInputEditText
    private lateinit var serverSpinner: Spinner
    private lateinit var logAdapter: LogAdapter
    private lateinit var settings: PrefsHelper
    private lateinit var drawerHelper: DrawerHelper
    /**
     * Toggled by the show-password button. It picks both the password input type and which eye
     * icon applyTheme and onClick draw.
     */
    private var passwordVisible = false
    private var statusView: TextView? = null
    private var showPasswordButton: ImageButton? = null
    private lateinit var serverAdapter: ServerSpinnerAdapter
    private var passwordToggle: ImageButton? = null
    /**
     * The check-user dialog shown last. The monitor thread in checkAppAccess dismisses it when the
     * state leaves "CONECTADO" while the tunnel still counts as connected.
     */
    private var dialog: AlertDialog? = null
    private var serverList: ArrayList<JSONObject>? = null
    private var uiHandler: Handler? = null
    /**
     * Set true once the check-user dialog is shown and reset when the monitor loop sees a
     * disconnect, so the dialog pops up at most once per connection.
     */
    private var dialogShown = false
    private var closeButton: ImageButton? = null
    private var expirationView: TextView? = null
    private var fundoImage: ImageView? = null
    private var logoImage: ImageView? = null
    private var hasHtml = false
    /**
     * Both config holders are AppConfig objects over the same context. appConfig is rebuilt in
     * many places to re-read current values, and checkUpdates points cachedConfig at the fresh
     * one.
     */
    private lateinit var cachedConfig: AppConfig
    private lateinit var appConfig: AppConfig
    private var savedUser: String? = null
    /**
     * The account views limitView, daysView, expirationView and userView are bound only when the
     * check-user dialog is inflated and stay null until then. fetchUserInfo's error path writes
     * them with ?. while showUserInfo uses !! inside its try.
     */
    private var limitView: TextView? = null
    /**
     * The same value, 0, is passed to startActivityForResult in openFilePicker and matched in
     * onActivityResult.
     */
    private var pickFileRequestCode: Int = 0
    private var htmlManager: HtmlManager? = null
    private var daysView: TextView? = null
    private var userView: TextView? = null
    /**
     * Permission name as a string literal, checked and requested at runtime in onCreate on API 33
     * and later.
     */
    private val notificationPermission = "android.permission.POST_NOTIFICATIONS"

    /**
     * Fires on CONNECTIVITY_ACTION. It shows the device IP and a carrier label for the active
     * network, or a lost-connection text when there is none.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val conn = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = conn.activeNetworkInfo
            val ipView = findViewById<TextView>(R.id.textViewIpAddress)
            val operatorView = findViewById<TextView>(R.id.textViewOperatorInfo)
            if (activeNetwork?.isConnected == true) {
                val ipAddress = NetworkUtils.getIpAddress()
                // Wi-Fi wins first, then case-sensitive substrings of extraInfo in the order
                // written. For example, an extraInfo containing "claro" or "java" gives "CLARO",
                // an uppercase "VIVO" matches nothing, and anything unmatched falls to the generic
                // mobile string.
                val operatorName = when {
                    activeNetwork.type == ConnectivityManager.TYPE_WIFI -> resources.getString(R.string.wifi)
                    activeNetwork.extraInfo?.contains("vivo") == true -> "VIVO"
                    activeNetwork.extraInfo?.contains("claro") == true || activeNetwork.extraInfo?.contains("java") == true -> "CLARO"
                    activeNetwork.extraInfo?.contains("tim") == true -> "TIM"
                    activeNetwork.extraInfo?.contains("oi") == true -> "OI"
                    activeNetwork.extraInfo?.contains("fluke") == true -> "FLUKE"
                    else -> resources.getString(R.string.movel)
                }
                ipView.text = ipAddress
                operatorView.text = operatorName
            } else {
                // With no connected network the IP view gets the lost-connection string and the
                // operator label is cleared.
                ipView.text = resources.getString(R.string.perdida)
                operatorView.text = ""
            }
            ipView.setTextAppearance(context, R.id.textViewIpAddress)
            operatorView.setTextAppearance(context, R.id.textViewOperatorInfo)
        }
    }

    /**
     * Only the "MainUpdate" action does anything, and only while the activity is not finishing.
     * The openLogs action that onCreate also registers matches no branch.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "MainUpdate" -> if (!isFinishing) updateUi()
            }
        }
    }


    /**
     * Replaces the default back behaviour with an options dialog, and super is never called, so
     * back alone never closes the screen. Cancel closes the dialog, minimize finishes only this
     * activity, and exit finishes every activity in the task and ends the process.
     */
    override fun onBackPressed() {
        val dialogLayout = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
        }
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
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        // One LayoutParams instance is shared by all three buttons, so they get the same width and
        // 16 px vertical margins.
        val buttonLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(0, 16, 0, 16)
        }
        val cancelButton = Button(this).apply {
            layoutParams = buttonLayoutParams
            id = View.generateViewId()
            text = getString(R.string.Cancelar)
            setBackgroundResource(R.drawable.borda)
        }
        val minimizeButton = Button(this).apply {
            layoutParams = buttonLayoutParams
            id = View.generateViewId()
            text = getString(R.string.minimize)
            setBackgroundResource(R.drawable.borda)
        }
        val exitButton = Button(this).apply {
            layoutParams = buttonLayoutParams
            id = View.generateViewId()
            text = getString(R.string.sair)
            setBackgroundResource(R.drawable.borda)
        }


        // The dialog panel takes the configured hex color and falls back to R.color.blue when the
        // string is empty or Color.parseColor rejects it.
        val colorHex = AppConfig(applicationContext).getColorHex()
        val backgroundColor = if (!TextUtils.isEmpty(colorHex)) {
            try {
                Color.parseColor(colorHex)
            } catch (e: IllegalArgumentException) {
                ContextCompat.getColor(this, R.color.blue)
            }
        } else {
            ContextCompat.getColor(this, R.color.blue)
        }
        buttonLayout.setBackgroundColor(backgroundColor)
        dialogLayout.addView(buttonLayout)
        buttonLayout.addView(titleTextView)
        buttonLayout.addView(cancelButton)
        buttonLayout.addView(minimizeButton)
        buttonLayout.addView(exitButton)
        val alertDialog = AlertDialog.Builder(this, R.style.alert_dialog)
            .setView(dialogLayout)
            .create()
        cancelButton.setOnClickListener { alertDialog.dismiss() }
        minimizeButton.setOnClickListener {
            finish()
            alertDialog.dismiss()
        }
        exitButton.setOnClickListener {
            finishAffinity()
            exitProcess(0)
        }
        alertDialog.show()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A no-argument Handler binds to the main looper, because onCreate runs on the UI thread.
        // stateChanged uses it to move VPN callbacks onto the UI thread.
        uiHandler = Handler()
        settings = PrefsHelper(this)
        cachedConfig = AppConfig(this)
        appConfig = AppConfig(this)


        // Runs before any view exists, and initViews calls it again, so a normal launch starts two
        // update checks.
        checkUpdates(true)
        hasHtml = cachedConfig.getHtml().isNotEmpty()
        htmlManager = HtmlManager(this)
        AppSetup.setup(this)
        val outputFile = File(filesDir, "html.html")
        // In HTML mode, with the page already written by checkUpdates, control goes to Layoutapp
        // in a cleared task. None of the views or receivers below are set up.
        if (appConfig.isHtmlUser() && outputFile.exists()) {
            startActivity(Intent(this, Layoutapp::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK })
            finishAffinity()

        } else {
            val apiUrlEncoded = "aHR0cHM6Ly9hdHhob3N0LmNvbS5ici9hcGk/PQ=="
            val apiUrl = String(Base64.decode(apiUrlEncoded, Base64.DEFAULT))
            // When the decoded value differs from the fixed string, the activity is asked to
            // finish.
            if (apiUrl != "https://config-host.example/api?=") {
                finish()
            }

            drawerHelper = DrawerHelper(this)
            val preferences = settings.getPrefsPrivate()
            savedUser = preferences.getString("sshUser", "")
            val appPrefs = getSharedPreferences("SocksHttpGERAL", MODE_PRIVATE)
            // The defaults make a fresh install count as the first run with stored version 0.
            val firstRun = appPrefs.getBoolean("connect_first_time", true)
            val lastApkVersion = appPrefs.getInt("last_version", 0)


            // Posted to the main looper, so it runs after onCreate returns, once initViews has
            // filled the spinner. It writes the selected server's fields into preferences.
            Handler().postDelayed({ saveServerSelection() }, 1000)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // POST_NOTIFICATIONS needs a runtime request only on API 33 and up. 1 is the request
                // code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                        notificationPermission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    this.requestPermissions(arrayOf(notificationPermission), 1)
                }
            } else {
                TODO("VERSION.SDK_INT < M")
            }

            // The flag is cleared before the reset, so the preferences are reset only on the very
            // first launch.
            if (firstRun) {
                val editor = appPrefs.edit()
                editor.putBoolean("connect_first_time", false)
                editor.apply()
                PrefsHelper.reset(this)
            }

            try {
                val newApkVersion = VersionUtils.getVersionCode(this)
                if (lastApkVersion < newApkVersion) {
                    val editor = appPrefs.edit()
                    editor.putInt("last_version", newApkVersion)
                    editor.apply()
                    if (!firstRun && lastApkVersion <= 12) {
                        PrefsHelper.reset(this)
                        PrefsHelper.clearServers(this)
                        Toast.makeText(
                            this,
                            "As configurações foram limpas para evitar bugs",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }


            // Views are built before the receivers are registered, because both receivers write
            // into those views. CONNECTIVITY_ACTION is sticky, so the connectivity receiver fires
            // soon after registering.
            initViews()
            registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            // Also registered in onResume and unregistered in onPause.
            LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, IntentFilter().apply {
                addAction("MainUpdate")
                addAction("com.velvatix.tunnel:openLogs")
            })
            updateUi()
        }
    }

    /**
     * A picked file replaces Config.json with its text, which readUriText has stripped of line
     * breaks. The server list is then rebuilt, the position stored and the activity restarted so
     * everything re-reads the new config.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == pickFileRequestCode && resultCode == RESULT_OK) {
            try {
                val content = readUriText(data!!.data)
                val configFile = File(filesDir, "Config.json")
                val stream = FileOutputStream(configFile)
                stream.write(content.toByteArray(Charsets.UTF_8))
                stream.flush()
                stream.close()
                loadServers()
                saveLastServer()
                restartApp()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The receivers are unregistered; the connectivity one only where initViews ran and it was
     * registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
        if (::serverSpinner.isInitialized) unregisterReceiver(connectivityReceiver)
        if (appConfig.isHtmlUser()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
        }
    }

    /**
     * Restores the spinner from "LastSelectedServer", subscribes to tunnel state, and registers
     * the update receiver once per action.
     */
    override fun onResume() {
        super.onResume()
        restoreLastServer()
        VpnManager.register(this)
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, IntentFilter("MainUpdate"))
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, IntentFilter("com.velvatix.tunnel:openLogs"))
    }

    /**
     * Saves the credentials first, so text typed before leaving is kept, then drops the VPN
     * listener and the update receiver.
     */
    override fun onPause() {
        super.onPause()
        saveCredentials()
        VpnManager.unregister(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
    }

    /**
     * Returns the parsed hex color, or the default when the string is empty or unparsable. For
     * example, "#FF0000" gives red, while "" or "red!" gives defaultColor.
     */
    private fun parseColorOr(colorHex: String, defaultColor: Int): Int {
        return if (!TextUtils.isEmpty(colorHex)) {
            try {
                Color.parseColor(colorHex)
            } catch (e: IllegalArgumentException) {
                defaultColor
            }
        } else {
            defaultColor
        }
    }

    /**
     * Rounds dp times density. For example, 10dp at density 2.75 is 27.5, which rounds to 28 px.
     */
    private fun dpToPx(dp: Float): Int {
        return Math.round(dp * resources.displayMetrics.density)
    }

    /**
     * CLEAR_TOP plus finish leaves a new instance, whose onCreate re-reads the config files.
     */
    private fun restartApp() {
        val intent = Intent(applicationContext, AtxMainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * borderWidthDp is used as the corner radius. The tint list is set to the same color so a
     * theme tint cannot recolor the fill.
     */
    private fun applyTintedBackground(view: View, color: Int, borderWidthDp: Float) {
        val drawable = GradientDrawable().apply {
            setColor(color)
            cornerRadius = dpToPx(borderWidthDp).toFloat()
        }
        view.background = drawable
        view.backgroundTintList = ColorStateList.valueOf(color)
    }

    private fun applyRoundedBackground(layout: LinearLayout, color: Int, radiusDp: Float) {
        // The radius is capped at 50dp. A card radius of 80 is drawn as 50, while 12 stays 12.
        val borderRadius = min(radiusDp, 50.0f)
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = dpToPx(borderRadius).toFloat()
        }
        layout.background = drawable
    }
    /**
     * Does nothing when the ImageView has no drawable yet.
     */
    private fun tintDrawable(imageView: ImageView, color: Int) {
        imageView.drawable?.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
    }

    /**
     * Derives the label and enabled flag from VpnManager. "INICIANDO" shows the stop label but
     * disabled, "PARANDO" shows the stopping label disabled, connected shows stop enabled, and
     * anything else shows start enabled. An empty background color means white.
     */
    fun updateStartButton(startButton: Button?) {
        val state = VpnManager.getState()
        val isConnected = VpnManager.isConnected()
        startButton?.apply {
            when {
                state == "INICIANDO" -> {
                    setText(R.string.stop)
                    isEnabled = false
                }
                state == "PARANDO" -> {
                    setText(R.string.state_stopping)
                    isEnabled = false
                }
                isConnected -> {
                    setText(R.string.stop)
                    isEnabled = true
                }
                else -> {
                    setText(R.string.start)
                    isEnabled = true
                }
            }
            val colorHex = appConfig.getBackgroundColor()
            val color = if (TextUtils.isEmpty(colorHex)) Color.WHITE else Color.parseColor(colorHex)
            applyTintedBackground(this, color, appConfig.getBorderWidth().toFloat())
        }
    }

    /**
     * The stroke layer is drawn under the resource drawable. strokeWidthDp actually becomes the
     * stroke layer's corner radius, and the stroke itself is fixed at 2dp.
     */
    private fun applyLayerBackground(view: View, drawableId: Int, strokeColor: Int, strokeWidthDp: Float) {
        val innerDrawable = resources.getDrawable(drawableId)
        val borderDrawable = createStrokeDrawable(strokeColor, strokeWidthDp)
        val layerDrawable = LayerDrawable(arrayOf(borderDrawable, innerDrawable))
        view.background = layerDrawable
    }

    /**
     * The fill is transparent, so only the 2dp outline in the given color shows.
     */
    private fun createStrokeDrawable(color: Int, radiusDp: Float): Drawable {
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.TRANSPARENT)
            setStroke(dpToPx(2f), color)
            cornerRadius = dpToPx(radiusDp).toFloat()
        }
        return drawable
    }


    /**
     * setContentView must come first. applyTheme also assigns serverSpinner, and appConfig is
     * rebuilt before the adapter. The spinner adapter wraps serverList itself, so loadServers
     * fills the spinner by appending to that list.
     */
    private fun initViews() {
        setContentView(R.layout.activity_main_drawer)
        statusView = findViewById(R.id.status)
        applyTheme()
        setupButtons()
        styleCards()
        startButton = findViewById(R.id.activity_starterButtonMain)
        usernameField = findViewById(R.id.username)
        passwordField = findViewById(R.id.password)
        showPasswordButton = findViewById(R.id.mostrarsenha)
        showPasswordButton!!.setOnClickListener(this)
        appConfig = AppConfig(this)
        serverSpinner = findViewById(R.id.serverSpinner)
        serverList = ArrayList()
        serverAdapter = ServerSpinnerAdapter(this, R.id.serverSpinner, serverList!!)
        serverSpinner.adapter = serverAdapter
        fetchUserInfo()
        loadServers()
        checkUpdates(true)
        val preferences = settings.getPrefsPrivate()
        // Forces "no default payload" and tunnel type 2 as the baseline. saveServerSelection
        // overwrites both per server type.
        preferences.edit().putBoolean("usarDefaultPayload", false).apply()
        preferences.edit().putInt("tunnelType", 2).apply()
        loadImages()
        startButton.setOnClickListener(this)
        // With a protected config that asks for input, the fields are filled from stored
        // credentials read through getPrivString.
        if (preferences.getBoolean("protegerConfig", false) && preferences.getBoolean("inputPassword", false)) {
            usernameField.setText(settings.getPrivString("sshUser"))
            passwordField.setText(settings.getPrivString("sshPass"))
        }
    }

    /**
     * Clicks on the three icon buttons are ignored while finishing. Backgrounds default to white
     * and icons to black when the config colors are empty or invalid.
     */
    private fun setupButtons() {
        findViewById<ImageView>(R.id.btnatt).setOnClickListener {
            if (!isFinishing) checkUpdates(false)
        }
        findViewById<ImageView>(R.id.buttonlogs).setOnClickListener {
            if (!isFinishing) showLogsDialog()
        }
        findViewById<ImageView>(R.id.buttonp).setOnClickListener {
            if (!isFinishing) showPopupMenu()
        }

        val backgroundColor = parseColorOr(appConfig.getBackgroundColor(), Color.WHITE)
        val iconColor = parseColorOr(appConfig.getIconColor(), Color.BLACK)
        val borderWidth = appConfig.getBorderWidth().toFloat()

        applyTintedBackground(findViewById<ImageView>(R.id.btnatt), backgroundColor, borderWidth)
        applyTintedBackground(findViewById<ImageView>(R.id.buttonp), backgroundColor, borderWidth)
        applyTintedBackground(findViewById<ImageView>(R.id.buttonlogs), backgroundColor, borderWidth)
        tintDrawable(findViewById(R.id.buttonp), iconColor)
        tintDrawable(findViewById(R.id.buttonlogs), iconColor)
        tintDrawable(findViewById(R.id.btnatt), iconColor)

        findViewById<TextView>(R.id.other_button).apply {
            setBackgroundColor(backgroundColor)
            applyTintedBackground(this, backgroundColor, borderWidth)
            // Shows the app version from config on the version button.
            text = "Versão: ${appConfig.getVersion()}"
        }
    }

    /**
     * Loads the icon resource, tints it with SRC_IN so only its opaque pixels take the color, and
     * sets it on the view.
     */
    private fun tintImage(imageView: ImageView, iconResId: Int, color: Int) {
        val drawable = resources.getDrawable(iconResId)
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        imageView.setImageDrawable(drawable)
    }

    /**
     * Initialises the shared image loader with caching, 3 retries and an error placeholder, then
     * loads the configured background and logo URLs into their views.
     */
    private fun loadImages() {
        fundoImage = findViewById(R.id.fundoapp)
        logoImage = findViewById(R.id.logoapp)
        val imageConfig = AppConfig(applicationContext)

        val options = ImageOptions.Builder()
            .setCache(true)
            .setAnimate(true)
            .build()

        val config = ImageLoaderConfig.Builder(this)
            .setOptions(options)
            .setWidth(50)
            .setHeight(10)
            .setPlaceholder(R.raw.loaderror)
            .setRetries(3)
            .setCacheEnabled()
            .build()
        RemoteImageLoader.getInstance().init(config)
        RemoteImageLoader.getInstance().load(imageConfig.getFundoUrl(), fundoImage)
        RemoteImageLoader.getInstance().load(imageConfig.getLogoUrl(), logoImage)
    }

    private fun styleCards() {
        val card1 = findViewById<LinearLayout>(R.id.fundocard1)
        val card2 = findViewById<LinearLayout>(R.id.fundocard2)
        applyCardBackground(card1)
        applyCardBackground(card2)
    }

    /**
     * Writes the fields to "sshUser" and "sshPass". An empty field falls back to the selected
     * server's USER or PASS entry. For example, an empty password with server PASS "abc" stores
     * "abc". Any failure, such as an empty server list or position -1, is caught and logged, and
     * nothing is stored.
     */
    private fun saveCredentials() {
        synchronized(this) {
            try {
                val selectedPosition = serverSpinner.selectedItemPosition
                val defaultUsername = appConfig.getServers()!!.getJSONObject(selectedPosition).optString("USER", "")
                val defaultPassword = appConfig.getServers()!!.getJSONObject(selectedPosition).optString("PASS", "")
                val prefs = settings.getPrefsPrivate().edit()
                prefs.putString("sshUser", if (usernameField.text.toString().isEmpty()) defaultUsername else usernameField.text.toString())
                prefs.putString("sshPass", if (passwordField.text.toString().isEmpty()) defaultPassword else passwordField.text.toString())
                prefs.apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reloads the start button and credential fields from preferences. It then attaches watchers
     * that save each non-empty edit back to the same keys.
     */
    private fun updateUi() {
        val prefs = settings.getPrefsPrivate()
        val isStopped = !VpnManager.isConnected()
        updateStartButton(startButton)
        usernameField.setText(prefs.getString("sshUser", ""))
        passwordField.setText(prefs.getString("sshPass", ""))
        usernameField.addTextChangedListener(UserTextWatcher(prefs))
        passwordField.addTextChangedListener(PasswordTextWatcher(prefs))

        // Only a protected config that takes input locks the fields. They stay editable while
        // stopped and are disabled while connected.
        if (prefs.getBoolean("protegerConfig", false)) {
            if (prefs.getBoolean("inputPassword", false)) {
                usernameField.setText(settings.getPrivString("sshUser"))
                passwordField.setText(settings.getPrivString("sshPass"))
                usernameField.isEnabled = isStopped
                passwordField.isEnabled = isStopped
                showPasswordButton!!.isEnabled = isStopped
            }
        }

        // Reselects the position saved by saveServerSelection under "ServerPos", default 0.
        serverSpinner.setSelection(prefs.getInt("ServerPos", 0))
    }

    /**
     * Uses "LastSelectedServer", written by saveLastServer, which is separate from the "ServerPos"
     * key that updateUi reads.
     */
    private fun restoreLastServer() {
        val prefs = settings.getPrefsPrivate()
        val lastServerPos = prefs.getInt("LastSelectedServer", 0)
        serverSpinner.setSelection(lastServerPos)
    }

    /**
     * Empties the list, then appends each server object from config in order. If reading fails,
     * the list keeps whatever was added before the exception.
     */
    private fun loadServers() {
        try {
            if (serverList!!.size > 0) {
                serverList!!.clear()
                serverAdapter.notifyDataSetChanged()
            }
            for (i in 0 until appConfig.getServers()!!.length()) {
                val serverConfig = appConfig.getServers()!!.getJSONObject(i)
                serverList!!.add(serverConfig)
                serverAdapter.notifyDataSetChanged()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * True only when the fetched JSON has a "Version" that isSameVersion says differs from the
     * current one. Any JSON error returns false, so nothing gets written.
     */
    private fun isNewVersion(html: String): Boolean {
        try {
            val currentVersion = appConfig.getVersion()
            val json = JSONObject(html)
            val newVersion = json.getString("Version")
            return !appConfig.isSameVersion(newVersion, currentVersion)
        } catch (je: JSONException) {
            je.printStackTrace()
        }
        return false
    }
    /**
     * Returns the text with line breaks removed. A read error is passed on, so the caller writes
     * nothing.
     */
    private fun readUriText(uri: Uri?): String {
        val sb = StringBuilder()
        try {
            val input = contentResolver.openInputStream(uri!!)
            BufferedReader(InputStreamReader(input)).use { br ->
                var line: String?
                while ((br.readLine().also { line = it }) != null) {
                    sb.append(line)
                }
            }
        } catch (ie: IOException) {
            ie.printStackTrace()
            throw ie
        }
        return sb.toString()
    }

    /**
     * Acts as a toggle. A connected tunnel is stopped. Otherwise, when the config requires input
     * and either field is empty, a toast blocks the start. In all other cases LaunchVpn is started
     * with ACTION_MAIN.
     */
    private fun startVpn(activity: Activity) {
        if (VpnManager.isConnected()) {
            TunnelControl.stop(activity)
        } else if (PrefsHelper(activity).getPrefsPrivate().getBoolean("inputPassword", false) &&
            (usernameField.text.toString().isEmpty() || passwordField.text.toString().isEmpty())) {
            Toast.makeText(activity, "Usuário e/ou senha vazios", Toast.LENGTH_SHORT).show()
        } else {
            val startLauncher = Intent(activity, LaunchVpn::class.java)
            startLauncher.action = Intent.ACTION_MAIN
            activity.startActivity(startLauncher)
        }
    }

    /**
     * The info toast appears even when silent is true. A result containing the error marker, or
     * one that isNewVersion rejects, changes nothing.
     */
    private fun checkUpdates(silent: Boolean) {
        StyledToast.info(this, R.string.veriup, Toast.LENGTH_SHORT).show()
        UpdateChecker(this) { result: String? ->
            try {
                if (!result!!.contains("Error on getting data")) {
                    if (isNewVersion(result)) {
                        // runBlocking here wraps only blocking file writes, so they run on
                        // whichever thread delivers the result.
                        runBlocking {
                            val configFile = File(filesDir, "Config.json")
                            BufferedWriter(OutputStreamWriter(FileOutputStream(configFile), Charsets.UTF_8), 8192).use { bw ->
                                bw.write(result)
                            }
                            // The page and the servers are taken from the config just written.
                            appConfig = AppConfig(this@AtxMainActivity)
                            cachedConfig = appConfig

                            // The HTML page is stored decoded from Base64. onCreate later checks
                            // for this file to choose HTML mode.
                            val htmlFile = File(filesDir, "html.html")
                            BufferedWriter(OutputStreamWriter(FileOutputStream(htmlFile), Charsets.UTF_8), 8192).use { bw ->
                                bw.write(decodeBase64(cachedConfig.getHtml()))
                            }

                            Layoutapp.writeServersJson(this@AtxMainActivity, appConfig)
                            StyledToast.success(this@AtxMainActivity, R.string.updatesc, Toast.LENGTH_SHORT).show()
                            restartApp()
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }.check(silent)
    }
    /**
     * Reads the saved user on the calling thread, then POSTs {"user": name} from a background
     * thread to the URL stored under "App_checkuser", which saveServerSelection sets. Any failure,
     * such as an empty or bad URL, a network error or a malformed reply, is only logged.
     */
    private fun fetchUserInfo() {
        val prefs = settings.getPrefsPrivate()
        val username = prefs.getString("sshUser", "")
        Thread {
            try {
                val url = URL(settings.getPrivString("App_checkuser"))
                val connection = url.openConnection() as HttpURLConnection
                // A 60-second connect timeout is set.
                connection.connectTimeout = 60000
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.doOutput = true
                connection.doInput = true
                val jsonParam = JSONObject().apply {
                    put("user", username)
                }
                Log.i("JSON", jsonParam.toString())
                DataOutputStream(connection.outputStream).use {
                    it.writeBytes(jsonParam.toString())
                    it.flush()
                }

                // Each line of a 200 reply is parsed as one JSON object. For example,
                // count_connection "2" and limiter_user "3" become the Ints 2 and 3.
                // expiration_date passes through as text, and expiration_days stays a string until
                // showUserInfo.
                val responseCode: Int = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            val jsonData = JSONObject(line)
                            val userData = jsonData.getString("username")
                            val countConnection = jsonData.getString("count_connection").toInt()
                            val expirationDate = jsonData.getString("expiration_date")
                            val expirationDays = jsonData.getString("expiration_days")
                            val limiterUser = jsonData.getString("limiter_user").toInt()
                            this@AtxMainActivity.runOnUiThread {
                                showUserInfo(
                                    userData,
                                    this@AtxMainActivity,
                                    countConnection,
                                    limiterUser,
                                    expirationDate,
                                    expirationDays
                                )
                            }
                        }
                    }
                } else {
                    // Views may only be touched from the UI thread
                    runOnUiThread {
                        expirationView?.text = Html.fromHtml("<strong><font color=\"red\">Ocorreu um erro ao obter as informações do login!</strong>")
                        limitView?.text = ""
                        daysView?.text = ""
                    }
                }
                connection.disconnect()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }.start()
    }


    /**
     * Runs on the UI thread. "not exist" shows the not-found text. Otherwise it fills the limit,
     * expiry and days views. A non-numeric day count or unbound views throw and end up in the
     * catch.
     */
    private fun showUserInfo(
        userData: String,
        activity: AtxMainActivity,
        connections: Int,
        maxConnections: Int,
        expirationDate: String,
        expirationDays: String
    ) {
        try {
            when (userData) {
                "not exist" -> {
                    runOnUiThread { showUserNotFound(activity) }
                }

                else -> {
                    // Going over the connection limit stops a connected tunnel through startVpn.
                    // For example, 3 connections against a limit of 2 does this.
                    if (connections > maxConnections) {
                        if (VpnManager.isConnected()) activity.startVpn(activity)
                        limitView!!.text = Html.fromHtml("<strong><font color=\"#ffffff\">Limite: </strong><strong><font color=\"red\">$connections | $maxConnections</strong>")
                    } else {
                        limitView!!.text = Html.fromHtml("<strong><font color=\"#ffffff\">Limite: </strong><strong><font color=\"green\">$connections | $maxConnections</strong>")
                    }
                    expirationView!!.text = Html.fromHtml("<strong><font color=\"#ffffff\">Vencimento: $expirationDate</strong>")
                    val daysLeft = expirationDays.toInt()
                    // More than 7 days shows green. Anything else, including 0 and negatives,
                    // shows red. For example, "12" is green and "5" is red.
                    when {
                        daysLeft > 7 -> daysView!!.text = Html.fromHtml("<strong><font color=\"#ffffff\">Dias restantes: </strong><strong><font color=\"green\">$daysLeft</strong>")
                        daysLeft == 0 -> daysView!!.text = Html.fromHtml("<strong><font color=\"#ffffff\">Dias restantes: </strong><strong><font color=\"red\">$daysLeft</strong>")
                        else -> daysView!!.text = Html.fromHtml("<strong><font color=\"#ffffff\">Dias restantes: </strong><strong><font color=\"red\">$daysLeft</strong>")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Replaces the expiry text with a not-found message and clears the limit and days views.
     */
    private fun showUserNotFound(activity: AtxMainActivity) {
        expirationView!!.text = Html.fromHtml("<strong><font color=\"red\">Usuário não encontrado no banco de dados!</strong>")
        limitView!!.text = ""
        daysView!!.text = ""
    }

    /**
     * Reads every field of the selected server before writing anything. A missing key, a missing
     * server list or position -1 throws, is logged through VpnManager.logError, and no preference
     * changes. The "Info" value chooses the tunnel type.
     */
    private fun saveServerSelection() {
        try {
            val prefs = settings.getPrefsPrivate()
            val editor = prefs.edit()
            val selectedPosition = serverSpinner.selectedItemPosition
            editor.putInt("ServerPos", selectedPosition)
            val ServerIP = appConfig.getServers()!!.getJSONObject(selectedPosition).getString("ServerIP")
            val ProxyIP = appConfig.getServers()!!.getJSONObject(selectedPosition).getString("ProxyIP")
            val ProxyPort = appConfig.getServers()!!.getJSONObject(selectedPosition).getString("ProxyPort")
            val ServerPort = appConfig.getServers()!!.getJSONObject(selectedPosition).getString("ServerPort")
            val SSLPort = appConfig.getServers()!!.getJSONObject(selectedPosition).getString("SSLPort")
            val Payload = appConfig.getServers()!!.getJSONObject(selectedPosition).getString("Payload")
            val SNI = appConfig.getServers()!!.getJSONObject(selectedPosition).getString("SNI")
            val Tipos = appConfig.getServers()!!.getJSONObject(selectedPosition).getString("Info")
            val CheckUser = appConfig.getServers()!!.getJSONObject(selectedPosition).getString("CheckUser")
            editor.putString("sshUser", usernameField.editableText.toString())
            editor.putString("sshPass", passwordField.editableText.toString())
            editor.putString("App_checkuser", CheckUser)
            editor.putString("sshServer", ServerIP)
            editor.putString("proxyRemoto", ProxyIP)
            editor.putString("proxyRemotoPorta", ProxyPort)
            // Applied before the per-type edits below, so where both write the same key, such as
            // the proxy host with "[app_host]" replaced, the per-type value is the one kept.
            editor.apply()

            // Direct is type 1 and uses ServerPort.
            if (Tipos == "Direct") {
                prefs.edit().putBoolean("usarDefaultPayload", false).apply()
                prefs.edit().putInt("tunnelType", 1).apply()
                prefs.edit().putString("sshServer", ServerIP).apply()
                prefs.edit().putString("sshPort", ServerPort).apply()
                prefs.edit().putString("App_checkuser", CheckUser).apply()
                prefs.edit().putString("sshServer", ServerIP).apply()
                prefs.edit().putString("proxyPayload", Payload).apply()
            } else if (Tipos == "Proxy") {
                prefs.edit().putBoolean("usarDefaultPayload", false).apply()
                prefs.edit().putInt("tunnelType", 2).apply()
                prefs.edit().putString("sshServer", ServerIP).apply()
                prefs.edit().putString("sshPort", ServerPort).apply()
                prefs.edit().putString("App_checkuser", CheckUser).apply()
                prefs.edit().putString("sshServer", ServerIP).apply()
                prefs.edit().putString("proxyRemoto", if (ProxyIP == "[app_host]") ServerIP else ProxyIP).apply()
                prefs.edit().putString("proxyRemotoPorta", ProxyPort).apply()
                prefs.edit().putString("proxyPayload", Payload).apply()
            } else if (Tipos == "Ssl") {
                prefs.edit().putBoolean("usarDefaultPayload", true).apply()
                prefs.edit().putInt("tunnelType", 3).apply()
                prefs.edit().putString("sshServer", ServerIP).apply()
                prefs.edit().putString("sshPort", SSLPort).apply()
                prefs.edit().putString("App_checkuser", CheckUser).apply()
                prefs.edit().putString("sshServer", ServerIP).apply()
                prefs.edit().putString("sslSNI", if (SNI == "[app_host]") ServerIP else SNI).apply()
            } else if (Tipos == "Tlsws") {
                prefs.edit().putBoolean("usarDefaultPayload", false).apply()
                prefs.edit().putInt("tunnelType", 4).apply()
                prefs.edit().putString("sshServer", ServerIP).apply()
                prefs.edit().putString("sshPort", SSLPort).apply()
                prefs.edit().putString("App_checkuser", CheckUser).apply()
                prefs.edit().putString("proxyPayload", Payload).apply()
                prefs.edit().putString("sslSNI", if (SNI == "[app_host]") ServerIP else SNI).apply()
                prefs.edit().putString("sshServer", ServerIP).apply()
            }
        } catch (ex: Exception) {
            VpnManager.logError(ex.message)
        }
    }

    /**
     * Stores the spinner position for restoreLastServer.
     */
    private fun saveLastServer() {
        val prefs = settings.getPrefsPrivate()
        val editor = prefs.edit()
        editor.putInt("LastSelectedServer", serverSpinner.selectedItemPosition)
        editor.apply()
    }

    /**
     * The start button saves the server settings, then the credentials (so a server's default
     * USER/PASS for empty fields is the one kept), then the position, so the tunnel launches with
     * current values.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.activity_starterButtonMain -> {
                saveServerSelection()
                saveCredentials()
                saveLastServer()
                startVpn(this)
            }
            // Flips visibility. It switches the input type between visible and masked password and
            // redraws the matching eye icon in the title color, which falls back to blue when
            // empty or invalid.
            R.id.mostrarsenha -> {
                passwordVisible = !passwordVisible
                appConfig = AppConfig(applicationContext)
                val colorHex = appConfig.getTitleColor()
                val color = if (!TextUtils.isEmpty(colorHex)) {
                    try {
                        Color.parseColor(colorHex)
                    } catch (e: IllegalArgumentException) {
                        resources.getColor(R.color.blue)
                    }
                } else {
                    resources.getColor(R.color.blue)
                }
                if (passwordVisible) {
                    passwordField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    // mutate gives this icon its own state, so the color filter does not change
                    // other users of the same drawable resource.
                    val icon = ContextCompat.getDrawable(this, R.drawable.senha_ver)!!.constantState!!.newDrawable().mutate()
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                    showPasswordButton!!.setImageDrawable(icon)
                } else {
                    passwordField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    val icon = ContextCompat.getDrawable(this, R.drawable.senha_nao_ver)!!.constantState!!.newDrawable().mutate()
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                    showPasswordButton!!.setImageDrawable(icon)
                }
            }
        }
    }

    /**
     * Uses the config card color, or colorPrimary when it is empty, with the configured radius,
     * which applyRoundedBackground caps at 50dp.
     */
    private fun applyCardBackground(card: LinearLayout) {
        val colorHex: String? = appConfig.getCardColor()
        val backgroundColor = if (!TextUtils.isEmpty(colorHex)) Color.parseColor(colorHex) else resources.getColor(R.color.colorPrimary)
        val borderRadius = appConfig.getCardRadius()
        applyRoundedBackground(card, backgroundColor, borderRadius.toFloat())
    }

    /**
     * Works only when check-user is enabled. A thread waits 2 s, then polls every 500 ms. It shows
     * the dialog once per "CONECTADO" state, dismisses it during other connected states, and on
     * disconnect resets dialogShown and exits. Each LEVEL_CONNECTED callback starts another such
     * thread.
     */
    private fun checkAppAccess() {
        if (appConfig.isCheckUserEnabled()) {
            Thread {
                try {
                    Thread.sleep(2000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                try {
                    while (true) {
                        Thread.sleep(500)
                        val currentState = VpnManager.getState()
                        val connected = VpnManager.isConnected()
                        runOnUiThread {
                            if (!isFinishing && currentState == "CONECTADO" && !dialogShown) {
                                showCheckUserDialog()
                            } else if (currentState != "CONECTADO" && connected) {
                                if (dialog?.isShowing == true) {
                                    dialog?.dismiss()
                                }
                            }

                        }
                        if (!connected) {
                            dialogShown = false
                            break
                        }
                    }
                } catch (serr: Exception) {

                }
            }.start()
        }

    }

    /**
     * Inflates a fresh check_user layout and rebinds the account view fields to its views.
     * fetchUserInfo is started here, but its results are posted through runOnUiThread, so they
     * reach these views after this block has run.
     */
    private fun showCheckUserDialog() {
        runOnUiThread {
            val customLayout = layoutInflater.inflate(R.layout.check_user, null)
            val dialogBuilder = AlertDialog.Builder(this@AtxMainActivity, R.style.alert_dialog).apply {
                fetchUserInfo()
                daysView = customLayout.findViewById(R.id.app_dias_check)
                expirationView = customLayout.findViewById(R.id.app_Vencimento)
                limitView = customLayout.findViewById(R.id.app_user_limite)
                userView = customLayout.findViewById(R.id.app_user)
                val userAppContainer = customLayout.findViewById<LinearLayout>(R.id.CheckuserlayLinearLayout)
                appConfig = AppConfig(applicationContext)
                val colorHex = appConfig.getColorHex()
                val backgroundColor = if (!TextUtils.isEmpty(colorHex)) Color.parseColor(colorHex) else resources.getColor(R.color.blue)
                userAppContainer.setBackgroundColor(backgroundColor)
                setView(customLayout)
                // Passing null adds no button. The dialog closes only through its own close image
                // or by cancelling.
                setPositiveButton(null, null)
            }
            val alertDialog = dialogBuilder.create()
            dialog = alertDialog
            alertDialog.show()
            // The close button is looked up on the dialog after show(), once the content view has
            // been attached.
            closeButton = alertDialog.findViewById(R.id.fecharButton)
            closeButton!!.setImageResource(R.drawable.ic_close)
            closeButton!!.background = null
            closeButton!!.setOnClickListener { dismissDialog(alertDialog) }
            dialogShown = true
        }
    }

    private fun dismissDialog(dialog: AlertDialog) {
        dialog.dismiss()
    }

    /**
     * Decodes standard Base64 and reads the bytes as UTF-8.
     */
    fun decodeBase64(input: String): String {
        val data: ByteArray = Base64.decode(input, Base64.DEFAULT)
        return String(data, Charsets.UTF_8)
    }

    /**
     * Builds the menu dialog from popup_menu in the configured color. Each button runs its action
     * and then dismisses. The VPN, contact, web and check-user entries are hidden when config
     * disables them or leaves the URL empty.
     */
    private fun showPopupMenu() {
        val dialogBuilder = AlertDialog.Builder(this@AtxMainActivity, R.style.alert_dialog)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.popup_menu, null)
        val linearLayout = dialogView.findViewById<LinearLayout>(R.id.your_linear_layout_id)
        appConfig = AppConfig(applicationContext)
        val colorHex = appConfig.getColorHex()
        val backgroundColor = if (!colorHex.isNullOrEmpty()) {
            try {
                Color.parseColor(colorHex)
            } catch (e: IllegalArgumentException) {
                resources.getColor(R.color.blue)
            }
        } else {
            resources.getColor(R.color.blue)
        }
        linearLayout.setBackgroundColor(backgroundColor)
        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()

        val buttonIds = intArrayOf(
            R.id.btn_vpn, R.id.btn_contact, R.id.btn_apn, R.id.btn_restart,
            R.id.btn_offline, R.id.checkuser, R.id.btnAbrirWebView
        )
        for (buttonId in buttonIds) {
            val btn = dialogView.findViewById<Button>(buttonId)
            btn.setOnClickListener {
                handleMenuAction(buttonId)
                dialog.dismiss()
            }

            when (buttonId) {
                R.id.btn_vpn -> {
                    if (!appConfig.isVpnEnabled()) btn.visibility = View.GONE
                }
                R.id.btn_contact -> {
                    val contactUrl = appConfig.getContactUrl()
                    if (contactUrl.isNullOrEmpty()) btn.visibility = View.GONE
                }
                R.id.btnAbrirWebView -> {
                    val webUrl = appConfig.getWebUrl()
                    if (webUrl.isNullOrEmpty()) btn.visibility = View.GONE
                }
                R.id.checkuser -> {
                    if (!appConfig.isCheckUserEnabled()) btn.visibility = View.GONE
                }
            }
        }
        dialog.show()
    }
    /**
     * Maps each menu button to its action. Contact and web links re-read the URL from a fresh
     * AppConfig and open through a chooser.
     */
    private fun handleMenuAction(buttonId: Int) {
        when (buttonId) {
            R.id.btn_offline -> openFilePicker()
            R.id.btn_apn -> openApnSettings(applicationContext)
            R.id.btn_restart -> restartApp()
            R.id.btn_vpn -> startActivity(Intent(this, ProxySettings::class.java))
            R.id.checkuser -> showCheckUserDialog()
            R.id.btnAbrirWebView -> {
                appConfig = AppConfig(applicationContext)
                val webUrl = appConfig.getWebUrl()
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(Intent.createChooser(intent, getText(R.string.connected)))
            }
            R.id.btn_contact -> {
                appConfig = AppConfig(applicationContext)
                val contactUrl = appConfig.getContactUrl()
                val contactIntent = Intent(Intent.ACTION_VIEW, Uri.parse(contactUrl))
                contactIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(Intent.createChooser(contactIntent, getText(R.string.connected)))
            }
        }
    }
    /**
     * Accepts any MIME type. The chosen file arrives in onActivityResult under
     * pickFileRequestCode.
     */
    fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        startActivityForResult(intent, pickFileRequestCode)
    }

    override fun stateChanged(
        state: String, msg: String,
        localizedResId: Int, level: VpnLevel
    ) {
        // Read now: by the time the post runs, a stop may already have cleared the flag.
        val connected = VpnManager.isConnected()
        // Only CONNECTING_SERVER_REPLIED, UNKNOWN_LEVEL and, while disconnected, NONETWORK reach
        // fetchUserInfo at the end. For example, AUTH_FAILED while connected shows the toast,
        // re-enables the inputs and returns without fetching.
        uiHandler?.post {
            updateUi()
            if (connected) {
                when (level) {
                    VpnLevel.LEVEL_CONNECTED -> {
                        setStatus(R.string.connected, "#FF05EF00", false)
                        // Each connected callback also starts the check-user monitor thread.
                        checkAppAccess()
                        return@post
                    }
                    VpnLevel.LEVEL_NOTCONNECTED -> {
                        setStatus(R.string.servicestop, null, true)
                        return@post
                    }
                    VpnLevel.LEVEL_CONNECTING_SERVER_REPLIED -> {
                        setStatus(R.string.authenticating, "#FFFF7200", false)
                    }
                    VpnLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET -> {
                        setStatus(R.string.connecting, "#FFFF7200", false)
                        return@post
                    }
                    VpnLevel.LEVEL_AUTH_FAILED -> {
                        StyledToast.error(this, "Usuario/Senha Incorretos", Toast.LENGTH_SHORT).show()
                        setStatus(R.string.authfailed, null, true)
                        return@post
                    }
                    VpnLevel.UNKNOWN_LEVEL -> setStatus(R.string.disconnected, "#FFFF0000", true)
                    else -> return@post
                }
            } else {
                // While not connected, every level except NONETWORK leaves the status untouched.
                if (level != VpnLevel.LEVEL_NONETWORK) {
                    return@post
                }
                setStatus(R.string.nonetwork, null, true)
            }
            fetchUserInfo()
        }
    }

    /**
     * Sets the status text and, when a color is given, its color; a null color keeps the current
     * one. enabled unlocks or locks the server spinner, both fields and the password toggle
     * together.
     */
    private fun setStatus(statusResId: Int, colorHex: String?, enabled: Boolean) {
        statusView?.setText(statusResId)
        colorHex?.let {
            statusView?.setTextColor(Color.parseColor(it))
        }
        serverSpinner.isEnabled = enabled
        usernameField.isEnabled = enabled
        passwordField.isEnabled = enabled
        showPasswordButton?.isEnabled = enabled
    }
    /**
     * Commits an empty edit and then refreshes the whole UI from preferences.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val prefs = settings.getPrefsPrivate()
        val editor = prefs.edit()
        editor.apply()
        updateUi()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // drawerHelper is assigned only on the non-HTML path of onCreate.
        drawerHelper.syncState()
    }

    public override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerHelper.syncState()
    }

    /**
     * The title color, defaulting to colorPrimary, outlines the credential boxes and the spinner
     * and tints their icons. An empty border width becomes 10, which is passed on as the outline's
     * corner radius; for example, "6" gives a 6dp radius.
     */
    private fun applyTheme() {
        val colorHex = appConfig.getTitleColor()
        var titleColor = resources.getColor(R.color.colorPrimary)

        if (!TextUtils.isEmpty(colorHex)) {
            titleColor = Color.parseColor(colorHex)
        }

        fun parseBorderWidth(): Float {
            val borderWidthStr = appConfig.getBorderWidth()
            return if (borderWidthStr.isNotEmpty()) {
                borderWidthStr.toFloat()
            } else {
                10.0f
            }
        }

        val borderWidth = parseBorderWidth()
        val userPassLayout = findViewById<RelativeLayout>(R.id.userpass1)
        applyLayerBackground(userPassLayout, R.drawable.fundo_user_pass, titleColor, borderWidth)
        val userPassLayout2 = findViewById<RelativeLayout>(R.id.userpass2)
        applyLayerBackground(userPassLayout2, R.drawable.fundo_user_pass, titleColor, borderWidth)

        val userIcon = findViewById<ImageView>(R.id.usrimg)
        tintImage(userIcon, R.drawable.usr, titleColor)
        val lockIcon = findViewById<ImageView>(R.id.lockimg)
        tintImage(lockIcon, R.drawable.lock, titleColor)

        passwordToggle = findViewById(R.id.mostrarsenha)
        val passwordIconId = if (passwordVisible) R.drawable.senha_ver else R.drawable.senha_nao_ver
        if (passwordToggle != null) {
            tintImage(passwordToggle!!, passwordIconId, titleColor)
        }
        serverSpinner = findViewById(R.id.serverSpinner)
        applyLayerBackground(serverSpinner, R.drawable.fundo_user_pass, titleColor, borderWidth)
    }

    fun showLogsDialog() {
        // The adapter is created on first use and reused by later dialogs.
        if (!::logAdapter.isInitialized) {
            val layoutManager = LinearLayoutManager(this)
            logAdapter = LogAdapter(layoutManager, this)
        }

        val dialog = AlertDialog.Builder(this, R.style.alert_dialog).create()

        // Unlike the other color fallbacks, this one does not catch a bad hex.
        fun getSavedColorOrDefault(): Int {
            appConfig = AppConfig(applicationContext)
            val colorHex = appConfig.getColorHex()
            return if (!TextUtils.isEmpty(colorHex)) {
                Color.parseColor(colorHex)
            } else {
                ContextCompat.getColor(this, R.color.blue)
            }
        }

        val dialogLayout = LinearLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            id = View.generateViewId()
        }

        val headerLayout = RelativeLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(16, 16, 16, 16)
        }

        val titleTextView = TextView(this).apply {
            id = View.generateViewId()
            text = getString(R.string.telalogs)
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        }

        val closeButton = Button(this).apply {
            id = View.generateViewId()
            text = "X"
            textSize = 18f
            setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.ic_close)
            // The close button's size is 50 by 50 raw pixels, not dp.
            layoutParams = RelativeLayout.LayoutParams(50, 50).apply {
                addRule(RelativeLayout.ALIGN_PARENT_END)
            }
            setOnClickListener { dismissDialogClick(dialog) }
        }

        headerLayout.addView(titleTextView)
        headerLayout.addView(closeButton)

        val logsRecyclerView = RecyclerView(this).apply {
            id = View.generateViewId()
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(10, 0, 10, 10)
        }

        dialogLayout.addView(headerLayout)
        dialogLayout.addView(logsRecyclerView)

        dialogLayout.setBackgroundColor(getSavedColorOrDefault())
        logsRecyclerView.layoutManager = LinearLayoutManager(this)
        logsRecyclerView.adapter = logAdapter
        // Reloads the log entries each time the dialog opens.
        logAdapter.refresh()

        dialog.setView(dialogLayout)
        dialog.show()
    }

    private fun dismissDialogClick(dialog: AlertDialog) {
        dialog.dismiss()
    }

    /**
     * NEW_TASK lets the APN settings screen start from a non-activity context; handleMenuAction
     * passes the application context.
     */
    fun openApnSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APN_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

}
