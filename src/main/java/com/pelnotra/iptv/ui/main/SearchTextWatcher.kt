/*
 * Debounces search input: each edit cancels the pending query on searchHandler, updates the
 * loading indicator while the search section is active, and schedules a new SearchQueryRunnable
 * 600 ms later.
 */
package com.pelnotra.iptv.ui.main

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import com.pelnotra.iptv.ui.main.FinalTVActivity.Section
import com.pelnotra.iptv.ui.premium.SearchQueryRunnable
import kotlin.jvm.internal.Ref

internal class SearchTextWatcher(
    private val searchRunnable: Ref.ObjectRef<Runnable?>,
    private val activity: FinalTVActivity,
    private val searchHandler: Handler
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(editable: Editable?) {
        // Cancelling first means only the last edit within 600 ms runs a query.
        searchRunnable.element?.let { searchHandler.removeCallbacks(it) }
        val q = editable?.toString()?.trim().orEmpty()
        // Queries shorter than two trimmed characters hide the indicator; for example, "a " trims
        // to "a".
        if (activity.currentSection == Section.SEARCH && q.length >= 2) {
            activity.showSearchLoadingIndicator()
        } else if (activity.currentSection == Section.SEARCH && q.length < 2) {
            activity.hideSearchLoadingIndicator()
        }
        searchRunnable.element = SearchQueryRunnable(activity, editable)
        searchHandler.postDelayed(searchRunnable.element!!, 600)
    }
}
