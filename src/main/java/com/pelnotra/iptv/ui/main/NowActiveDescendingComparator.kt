/*
 * Puts triples whose span, from second (inclusive) to third (exclusive), contains nowMs ahead of
 * the rest. For example, with nowMs 50, (40, 60) sorts before (60, 80).
 */
package com.pelnotra.iptv.ui.main

class NowActiveDescendingComparator(private val nowMs: Long) : java.util.Comparator<Triple<ChannelData, Long, Long>> {
    override fun compare(o1: Triple<ChannelData, Long, Long>, o2: Triple<ChannelData, Long, Long>): Int {
        val activeB = o2.second <= nowMs && nowMs < o2.third
        val activeA = o1.second <= nowMs && nowMs < o1.third
        return compareValues(activeB, activeA)
    }
}
