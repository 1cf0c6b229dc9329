/*
 * Orders channels by name ascending, ignoring case by lowercasing with the US locale.
 */
package com.pelnotra.iptv.ui.main

class GuideChannelNameComparator : java.util.Comparator<ChannelData> {
    override fun compare(o1: ChannelData, o2: ChannelData): Int = compareValues(
        o1.name.lowercase(java.util.Locale.US),
        o2.name.lowercase(java.util.Locale.US)
    )
}
