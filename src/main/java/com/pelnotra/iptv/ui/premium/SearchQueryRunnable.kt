/*
 * Applies a search: it stores the trimmed text as searchQuery, empties guideCache and vodCache so
 * no previously filtered results are reused, then rebuilds the guide and the VOD grid.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.FinalTVActivity

import android.text.Editable

internal class SearchQueryRunnable(
        private val activity: FinalTVActivity,
        private val text: Editable?
    ) : Runnable {
        override fun run() {
            // The Editable is read when run executes, so it reflects the text at that moment; null
            // text becomes an empty query.
            activity.searchQuery = text?.toString()?.trim().orEmpty()
            activity.guideCache.clear()
            activity.vodCache.clear()
            activity.refreshGuide()
            activity.refreshVodGrid()
        }
    }
