/*
 * Sorts channels highest rating first; ratings that don't parse count as 0.0.
 */
package com.pelnotra.iptv.ui.main

class VodRatingDescendingComparator : java.util.Comparator<ChannelData> {
    override fun compare(o1: ChannelData, o2: ChannelData): Int = compareValues(
        o2.rating.toDoubleOrNull() ?: 0.0,
        o1.rating.toDoubleOrNull() ?: 0.0
    )
}
