/*
 * EditTextPreference whose XML-inflation constructor delegates with the standard edit-text
 * preference style. It then keeps the summary shown at that point in a private field.
 */
package com.velvatix.tunnel.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

import com.velvatix.tunnel.R;

public class SummaryEditTextPreference extends EditTextPreference {
    private CharSequence summaryText = this.getSummary();

    public SummaryEditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextPreferenceStyle);
        this.summaryText = this.getSummary();
    }

    public SummaryEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
