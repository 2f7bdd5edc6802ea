/*
 * Checks app-level settings: the defaults and night mode the application sets in onCreate, the
 * one-time reset on a first run or an upgrade, and how the main screen takes its card, start
 * button, version text and servers from Config.json. State lives in two SharedPreferences files:
 * AtxPrivate, reached through the base class's prefs, and SocksHttpGERAL, which holds the
 * first-run flag and the last version. Each scenario seeds preferences or files, launches, and
 * then reads back what was changed or kept.
 */
package com.velvatix.tunnel

import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.velvatix.tunnel.activities.ConfigGeralActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/**
 * Toast shown when an upgrade from an older version resets the settings.
 */
private const val CLEARED = "As configurações foram limpas para evitar bugs"

class SettingsTest : AppTest() {
    /**
     * A getter, so each access reads the preferences of the current test's application.
     */
    private val general get() = app.getSharedPreferences("SocksHttpGERAL", 0)

    @Test
    fun appStartWritesDefaultsAndAppliesNightModeOnlyForOn() {
        assertEquals("off", prefs.getString("modoNoturno", null))
        // Only the exact lowercase "on" gives MODE_NIGHT_YES (2), while "ON" and "off" both give
        // MODE_NIGHT_NO (1).
        for ((value, mode) in listOf("on" to 2, "ON" to 1, "off" to 1)) {
            prefs.edit().putString("modoNoturno", value).commit()
            (app as AtxHttpApp).onCreate()
            assertEquals(value, mode, AppCompatDelegate.getDefaultNightMode())
            val screen = Robolectric.buildActivity(ConfigGeralActivity::class.java).setup().get()
            // The settings activity's own delegate must carry the same mode as the global default.
            assertEquals(value, mode, screen.delegate.localNightMode)
        }
    }

    /**
     * Seeds the run flag, the version, a marker sshServer value and a JsonServers file, then
     * launches, so each case can tell whether a reset wiped them.
     */
    private fun startWith(firstRun: Boolean, lastVersion: Int) {
        general.edit().putBoolean("connect_first_time", firstRun).putInt("last_version", lastVersion).commit()
        prefs.edit().putString("sshServer", "kept").commit()
        file("JsonServers").writeText("[]")
        ShadowToast.reset()
        launch()
    }

    @Test
    fun firstRunAndOldUpgradesResetTheSettingsOnce() {
        // A first run clears sshServer, writes the defaults back, turns off the first-run flag and
        // records version 13.
        startWith(firstRun = true, lastVersion = 0)
        assertNull(prefs.getString("sshServer", null))
        assertEquals("off", prefs.getString("modoNoturno", null))
        assertFalse(general.getBoolean("connect_first_time", true))
        assertEquals(13, general.getInt("last_version", 0))

        // last_version 12 is below 13, so the reset runs again, deletes JsonServers and shows the
        // toast.
        startWith(firstRun = false, lastVersion = 12)
        assertNull(prefs.getString("sshServer", null))
        assertFalse(file("JsonServers").exists())
        assertTrue(ShadowToast.showedToast(CLEARED))

        // With the current version and first run done, nothing is reset and no toast appears.
        startWith(firstRun = false, lastVersion = 13)
        assertEquals("kept", prefs.getString("sshServer", null))
        assertTrue(file("JsonServers").exists())
        assertFalse(ShadowToast.showedToast(CLEARED))
    }

    @Test
    fun mainScreenTakesItsLookFromTheConfigAndFallsBack() {
        // CardRadius 80 is expected to come out as 50 dp, so the screen limits the radius, and the
        // start button's radius follows BorderWidth at 4 dp.
        writeConfig("""{"Version":"7","CardColor":"#FF102030","CardRadius":"80","BorderWidth":"4",
            "Servers":[${server("127.0.0.1", 1)}, ${server("127.0.0.1", 2)}]}""")
        var screen = launch()
        val density = app.resources.displayMetrics.density
        var card = screen.findViewById<LinearLayout>(R.id.fundocard1).background as GradientDrawable
        assertEquals(0xFF102030.toInt(), card.color!!.defaultColor)
        // Radii are compared in pixels: dp times the display density, rounded, for example 50 dp
        // at density 2 gives 100.
        assertEquals(Math.round(50 * density).toFloat(), card.cornerRadius)
        assertEquals("Versão: 7", screen.findViewById<TextView>(R.id.other_button).text.toString())
        assertEquals(2, screen.findViewById<Spinner>(R.id.serverSpinner).adapter.count)
        val start = screen.findViewById<TextView>(R.id.activity_starterButtonMain).background as GradientDrawable
        assertEquals(Math.round(4 * density).toFloat(), start.cornerRadius)

        // Without Config.json the card falls back to colorPrimary and 10 dp, and the spinner gets
        // no servers.
        file("Config.json").delete()
        screen = launch()
        card = screen.findViewById<LinearLayout>(R.id.fundocard1).background as GradientDrawable
        assertEquals(app.getColor(R.color.colorPrimary), card.color!!.defaultColor)
        assertEquals(Math.round(10 * density).toFloat(), card.cornerRadius)
        assertEquals(0, screen.findViewById<Spinner>(R.id.serverSpinner).adapter.count)
    }
}
