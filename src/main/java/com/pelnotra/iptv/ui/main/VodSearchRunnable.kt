/*
 * Applies a trimmed search query. An unchanged value is ignored; a new one clears the VOD cache
 * and refreshes the grid.
 */
package com.pelnotra.iptv.ui.main

class VodSearchRunnable(private val text: android.text.Editable?, private val activity: FinalTVActivity) :
    Runnable {
    override fun run() {
        val value = text?.toString()?.trim().orEmpty()
        if (value == activity.searchQuery) return
        activity.searchQuery = value
        activity.vodCache.clear()
        activity.refreshVodGrid()
    }
}
