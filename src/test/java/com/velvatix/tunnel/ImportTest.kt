/*
 * Robolectric tests of the config import screen and two settings views. An import comes from a
 * VIEW intent carrying a file or content URI, or from browsing storage after the write-storage
 * permission. A good import writes Config.json, starts the launcher activity and finishes. The
 * helpers build the activity, bind every RecyclerView row by hand to read its name and detail
 * texts, and tap rows by clicking those bound views.
 */
package com.velvatix.tunnel

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.text.format.DateFormat
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.RecyclerView
import com.velvatix.tunnel.activities.ConfigGeralActivity
import com.velvatix.tunnel.activities.ConfigImportFileActivity
import com.velvatix.tunnel.view.PasswordEditTextPreference
import com.velvatix.tunnel.view.SummaryEditTextPreference
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tunnel.VpnManager
import java.io.File

class ImportTest : AppTest() {
    private val perm = "android.permission.WRITE_EXTERNAL_STORAGE"
    /**
     * Builds one server per port, all on 10.0.0.1. For example, config(2, 3) gives two entries and
     * ends in a newline, and assertImported later compares against that full text.
     */
    private fun config(vararg ports: Int) = "{\"Servers\":[${ports.joinToString(",") { server("10.0.0.1", it) }}]}\n"
    private fun build() = Robolectric.buildActivity(ConfigImportFileActivity::class.java)
    private fun view(uri: Uri) =
        Robolectric.buildActivity(ConfigImportFileActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()

    // The activity keeps the storage root of the first test that loaded it in a static field.
    private fun root() = File(ConfigImportFileActivity::class.java.getDeclaredField("externalRootPath")
        .apply { isAccessible = true }.get(null) as String).apply { deleteRecursively(); mkdirs() }

    @Suppress("UNCHECKED_CAST")
    private fun views(a: Activity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        val ad = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Creates and binds a new view holder for each position, so rows can be read without the
        // RecyclerView laying them out. View type 0 is used for every row.
        return (0 until ad.itemCount).map { i -> ad.createViewHolder(rv, 0).also { ad.bindViewHolder(it, i) }.itemView }
    }
    /**
     * Each row reads as name|detail, for example "Download|Pasta" for a folder.
     */
    private fun rows(a: Activity) =
        views(a).map { v -> listOf(R.id.fileName, R.id.fileDetail).joinToString("|") { v.findViewById<TextView>(it).text } }
    /**
     * Clicks a newly bound copy of the row, not a view inside the list.
     */
    private fun tap(a: Activity, row: Int) = views(a)[row].performClick()

    /**
     * Checks all three effects of a good import: Config.json matches the text exactly, the next
     * started activity is the launcher one, and the screen is finishing.
     */
    private fun assertImported(a: Activity, text: String) {
        assertEquals(text, file("Config.json").readText())
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(launcher.component, shadowOf(app).nextStartedActivity.component)
        assertTrue(a.isFinishing)
    }

    @Test
    fun viewIntentImportsFileAndContentUrisAndRelaunches() {
        // The file URI is read straight from the cache dir. For the content URI, a stream is
        // registered with the shadow resolver.
        val sks = File(app.cacheDir, "a.sks").apply { writeText(config(1)) }
        assertImported(view(Uri.fromFile(sks)), config(1))
        val uri = Uri.parse("content://files/b.sks")
        shadowOf(app.contentResolver).registerInputStream(uri, config(2, 3).byteInputStream())
        assertImported(view(uri), config(2, 3))
        // The main screen then lists only the second import's servers, named Direct plus the port,
        // so an import replaces the servers rather than adding to them.
        val spinner = launch().findViewById<Spinner>(R.id.serverSpinner)
        assertEquals(listOf("Direct 2", "Direct 3"),
            (0 until spinner.count).map { (spinner.getItemAtPosition(it) as JSONObject).getString("Name") })
    }

    @Test
    fun importRefusedWhileTunnelRunsOrFileUnreadable() {
        writeConfig("old")
        // With the running flag set, the import is refused with a toast even though the file is
        // valid.
        VpnManager.setRunning(true)
        val a = view(Uri.fromFile(File(app.cacheDir, "a.sks").apply { writeText(config(1)) }))
        assertTrue(a.isFinishing)
        assertEquals(app.getString(R.string.error_tunnel_service_execution), ShadowToast.getTextOfLatestToast())
        VpnManager.setRunning(false)
        // none.sks is never created, so the read fails and the incompatible-file toast shows.
        view(Uri.fromFile(File(app.cacheDir, "none.sks")))
        assertEquals(app.getString(R.string.error_file_config_incompatible), ShadowToast.getTextOfLatestToast())
        // Neither refusal changed Config.json or started an activity.
        assertEquals("old", file("Config.json").readText())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun browsesAfterPermissionAndImportsTappedSksFile() {
        val root = root()
        val cfg = File(root, "Download/cfg").apply { mkdirs() }
        File(cfg, "z").mkdir()
        File(cfg, "notes.txt").writeText("x")
        val sks = File(cfg, "b.sks").apply { writeText(config(4)) }
        val a = build().setup().get()
        // Setup asks for the write-storage permission. The test grants it and calls
        // onRequestPermissionsResult itself.
        val request = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(perm), request.requestedPermissions)
        shadowOf(app).grantPermissions(perm)
        a.onRequestPermissionsResult(request.requestCode, arrayOf(perm), intArrayOf(PERMISSION_GRANTED))
        // The top list shows the storage root by its full path, then each folder found, each with
        // Pasta as its detail.
        val top = listOf("${root.path}|Pasta", "Download|Pasta")
        assertEquals(top, rows(a))
        // Tapping the root row enters it, and the "..." row comes first.
        tap(a, 0)
        assertEquals(listOf("...|Pasta", "Download|Pasta"), rows(a))
        // Two taps at position 1 enter Download and then cfg. There, the folder z comes before the
        // file, notes.txt is not listed, and b.sks shows its modification date and time in the
        // device's formats.
        tap(a, 1)
        tap(a, 1)
        val at = sks.lastModified()
        val date = DateFormat.getDateFormat(a).format(at) + " " + DateFormat.getTimeFormat(a).format(at)
        assertEquals(listOf("...|Pasta", "z|Pasta", "b.sks|$date"), rows(a))
        // The up arrow goes from cfg back to Download, which lists cfg.
        shadowOf(a).clickMenuItem(android.R.id.home) // the up arrow
        assertEquals(listOf("...|Pasta", "cfg|Pasta"), rows(a))
        // Tapping "..." climbs to the root. One back press from there returns to the top list, and
        // a second closes the screen.
        tap(a, 0)
        a.onBackPressed()
        assertEquals(top, rows(a))
        a.onBackPressed()
        assertTrue(a.isFinishing)
        // A new screen lists the Atxtunnel folder after the top entries.
        File(root, "Atxtunnel").mkdir()
        val b = build().setup().get()
        assertEquals(top + "Atxtunnel|Pasta", rows(b))
        // onItemClick with a file's path imports that file at once.
        b.onItemClick(sks.path)
        assertImported(b, config(4))
    }

    @Test
    fun denialForGoodClosesAndAFolderGoneOnRestoreListsEmpty() {
        val download = File(root(), "Download").apply { mkdirs() }
        val a = build().setup().get()
        val rationale = shadowOf(app.packageManager)
        // A first denial while a rationale should show opens a dialog explaining the request. A
        // second denial with no rationale counts as final and closes the screen.
        rationale.setShouldShowRequestPermissionRationale(perm, true)
        a.onRequestPermissionsResult(1, arrayOf(perm), intArrayOf(PERMISSION_DENIED))
        assertTrue(ShadowDialog.getLatestDialog().isShowing) // asked again, with the reason
        rationale.setShouldShowRequestPermissionRationale(perm, false)
        a.onRequestPermissionsResult(1, arrayOf(perm), intArrayOf(PERMISSION_DENIED)) // for good
        assertTrue(a.isFinishing)
        shadowOf(app).grantPermissions(perm)
        val browser = build().setup()
        // Once permission is granted, the browser enters Download. Deleting that folder before
        // recreate leaves only the "..." row after restore.
        tap(browser.get(), 1)
        download.delete()
        browser.recreate()
        assertEquals(listOf("...|Pasta"), rows(browser.get()))
    }

    @Test
    fun generalSettingsUpArrowCloses() {
        val a = Robolectric.buildActivity(ConfigGeralActivity::class.java).setup().get()
        // The action bar must show the up arrow, and onSupportNavigateUp must then finish the
        // activity.
        assertNotEquals(0, a.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        assertTrue(a.onSupportNavigateUp())
        assertTrue(a.isFinishing)
    }

    @Test
    fun preferencesShowTheXmlSummary() {
        // Both preference classes must show the summary given in the XML attributes.
        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.summary, "Oculta").build()
        assertEquals("Oculta", "${PasswordEditTextPreference(app, attrs).summary}")
        assertEquals("Oculta", "${SummaryEditTextPreference(app, attrs).summary}")
    }
}
