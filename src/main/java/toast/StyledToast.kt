/*
 * Each method builds a Toast whose custom view is a padded TextView, with white text on a
 * background of its kind's colour. Callers must still call show on the toast returned.
 */
package toast

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import android.widget.Toast

/**
 * Toasts whose colour tells their kind: info blue, success green, error red.
 */
object StyledToast {
    fun info(context: Context, resId: Int, duration: Int): Toast =
        make(context, context.getString(resId), duration, Color.rgb(0x15, 0x65, 0xC0))

    fun success(context: Context, resId: Int, duration: Int): Toast =
        make(context, context.getString(resId), duration, Color.rgb(0x2E, 0x7D, 0x32))

    fun error(context: Context, text: String, duration: Int): Toast =
        make(context, text, duration, Color.rgb(0xC6, 0x28, 0x28))

    @Suppress("DEPRECATION")
    private fun make(context: Context, text: String, duration: Int, color: Int): Toast {
        val label = TextView(context).apply {
            this.text = text
            setTextColor(Color.WHITE)
            setBackgroundColor(color)
            // setPadding takes raw pixels, not dp.
            setPadding(32, 16, 32, 16)
        }
        // makeText sets the text and duration, then the custom view replaces the default one.
        // Setting view is deprecated, hence the suppression.
        return Toast.makeText(context, text, duration).apply { view = label }
    }
}
