/*
 * Debounces VOD search: each edit cancels the pending runnable held in the shared reference and
 * schedules a new one on the handler 280 ms later.
 */
package com.pelnotra.iptv.ui.main

import android.os.Handler
import kotlin.jvm.internal.Ref

class VodSearchTextWatcher(
    private val vodSearchRunnable: Ref.ObjectRef<Runnable?>,
    private val vodSearchHandler: Handler,
    private val activity: FinalTVActivity,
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
        // Removing the earlier callback means that only the last edit in a 280 ms burst triggers a
        // refresh.
        vodSearchRunnable.element?.let { vodSearchHandler.removeCallbacks(it) }
        vodSearchRunnable.element = VodSearchRunnable(s, activity)
        vodSearchHandler.postDelayed(vodSearchRunnable.element!!, 280L)
    }
}
