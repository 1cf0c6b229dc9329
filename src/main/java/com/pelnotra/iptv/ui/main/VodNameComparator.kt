/*
 * Orders channels by name ascending, with case folded using the root locale.
 */
package com.pelnotra.iptv.ui.main

class VodNameComparator : java.util.Comparator<ChannelData> {
    override fun compare(o1: ChannelData, o2: ChannelData): Int = compareValues(
        o1.name.lowercase(java.util.Locale.ROOT),
        o2.name.lowercase(java.util.Locale.ROOT)
    )
}
