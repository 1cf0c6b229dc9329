/*
 * Orders channels by name descending by comparing the US-locale lowercased names with the
 * arguments swapped.
 */
package com.pelnotra.iptv.ui.main

class GuideChannelNameDescendingComparator : java.util.Comparator<ChannelData> {
    override fun compare(o1: ChannelData, o2: ChannelData): Int = compareValues(
        o2.name.lowercase(java.util.Locale.US),
        o1.name.lowercase(java.util.Locale.US)
    )
}
