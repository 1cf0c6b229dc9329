/*
 * Passes the current trimmed text of an EditText to a callback after every edit; the other two
 * hooks do nothing.
 */
package com.pelnotra.iptv.ui.main

import android.widget.EditText

class InlineInputTextWatcher(
    private val onValueSaved: (String) -> Unit,
    private val editText: EditText,
) : android.text.TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) = Unit

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) = Unit

    override fun afterTextChanged(s: android.text.Editable?) {
        // Reads the EditText rather than the Editable argument, and null text becomes an empty
        // string, so the callback always gets a non-null value.
        onValueSaved(editText.text?.toString().orEmpty().trim())
    }
}
