/*
 * Orders channel triples by the supplied comparator first and, only on a tie, by how far each
 * triple's second value lies from nowWithOffset, nearest first.
 */
package com.pelnotra.iptv.ui.main

class ActiveThenByDistanceComparator(
    private val thenBy: java.util.Comparator<Triple<ChannelData, Long, Long>>,
    private val nowWithOffset: Long,
) : java.util.Comparator<Triple<ChannelData, Long, Long>> {
    override fun compare(o1: Triple<ChannelData, Long, Long>, o2: Triple<ChannelData, Long, Long>): Int {
        val primary = thenBy.compare(o1, o2)
        if (primary != 0) return primary
        // With nowWithOffset 250, second values 300 and 100 give distances 50 and 150, so 300
        // sorts first.
        return compareValues(
            kotlin.math.abs(o1.second - nowWithOffset),
            kotlin.math.abs(o2.second - nowWithOffset)
        )
    }
}
