/*
 * Orders channels by their index in historyOrder, keyed by trimmed, lowercased stream URL.
 * Unlisted channels get Int.MAX_VALUE, so they sort last and tie with each other.
 */
package com.pelnotra.iptv.ui.main

class VodHistoryOrderComparator(private val historyOrder: Map<String, Int>) : java.util.Comparator<ChannelData> {
    override fun compare(o1: ChannelData, o2: ChannelData): Int {
        val key1 = o1.streamUrl.trim().lowercase(java.util.Locale.US)
        val key2 = o2.streamUrl.trim().lowercase(java.util.Locale.US)
        val idx1 = historyOrder[key1] ?: Int.MAX_VALUE
        val idx2 = historyOrder[key2] ?: Int.MAX_VALUE
        return compareValues(idx1, idx2)
    }
}
