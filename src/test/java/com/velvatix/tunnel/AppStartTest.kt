/*
 * Robolectric test that starts the app through its launcher intent, checks the main screen's
 * server spinner and start button, and renders the window into a PNG.
 */
package com.velvatix.tunnel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode makes drawing produce real pixels in the saved image.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {
    /** Also the README's start command: writes target/main-screen.png of the first screen. */
    @Test
    fun launcherIntentStartsTheMainScreen() {
        assertTrue(app is AtxHttpApp)
        val activity = launch()
        // Waits for layout to give the window a width; createBitmap below throws on a zero size.
        until { activity.window.decorView.width > 0 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.serverSpinner).visibility)
        val start = activity.findViewById<android.widget.Button>(R.id.activity_starterButtonMain)
        assertTrue(start.isShown)
        assertEquals("INICIAR", start.text.toString())
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and outputStream throws if
        // target does not exist.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
