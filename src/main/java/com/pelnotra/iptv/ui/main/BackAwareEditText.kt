/*
 * Text field that lets its owner intercept Back while the soft keyboard has the key. If the
 * callback returns true, the key is consumed; otherwise normal pre-IME handling runs.
 */
package com.pelnotra.iptv.ui.main

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.R
import androidx.appcompat.widget.AppCompatEditText

class BackAwareEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {
    var onBackPressedFromIme: (() -> Boolean)? = null

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down is checked, so the matching key-up still goes to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            if (onBackPressedFromIme?.invoke() == true) {
                return true
            }
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
