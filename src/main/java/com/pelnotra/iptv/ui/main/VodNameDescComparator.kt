/*
 * Reverses name order to Z to A by swapping o1 and o2 in the lowercase comparison.
 */
package com.pelnotra.iptv.ui.main

import java.util.Locale

internal class VodNameDescComparator : Comparator<ChannelData> {
    override fun compare(o1: ChannelData, o2: ChannelData): Int =
        compareValues(o2.name.lowercase(Locale.US), o1.name.lowercase(Locale.US))
}
