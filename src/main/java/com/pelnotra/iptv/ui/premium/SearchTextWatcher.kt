/*
 * Debounces search typing. Each edit cancels the pending task held in the shared ObjectRef and
 * posts a new SearchQueryRunnable 600 ms later, so a search runs only after typing pauses for that
 * long. In the SEARCH section it also toggles a loading indicator by query length.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.FinalTVActivity

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher

internal class SearchTextWatcher(
        private val searchRunnable: kotlin.jvm.internal.Ref.ObjectRef<Runnable?>,
        private val activity: FinalTVActivity,
        private val searchHandler: Handler
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            searchRunnable.element?.let { searchHandler.removeCallbacks(it) }
            val query = s?.toString()?.trim().orEmpty()
            // Example: "ne" shows the indicator and trimming back to "n" hides it. The search is
            // still posted with "n", because posting does not depend on length.
            if (activity.currentSection == FinalTVActivity.Section.SEARCH && query.length >= 2) {
                activity.showSearchLoadingIndicator()
            }
            else if (activity.currentSection == FinalTVActivity.Section.SEARCH && query.length < 2) {
                activity.hideSearchLoadingIndicator()
            }
            searchRunnable.element = SearchQueryRunnable(activity, s)
            searchHandler.postDelayed(searchRunnable.element!!, 600)
        }
    }
