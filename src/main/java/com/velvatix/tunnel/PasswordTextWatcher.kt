/*
 * Saves each non-empty password edit to "sshPass" in the given preferences as soon as the text
 * changes. Clearing the field leaves the last saved password in place.
 */
package com.velvatix.tunnel

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher

class PasswordTextWatcher(private val prefs: SharedPreferences) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable) {
        if (editable.toString().isNotEmpty()) {
            prefs.edit().putString("sshPass", editable.toString()).apply()
        }
    }
}
