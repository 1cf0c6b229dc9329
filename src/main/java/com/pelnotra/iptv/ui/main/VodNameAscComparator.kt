/*
 * Orders VOD entries by name from A to Z, ignoring case by lowercasing in the US locale.
 */
package com.pelnotra.iptv.ui.main

import java.util.Locale

internal class VodNameAscComparator : Comparator<ChannelData> {
    override fun compare(o1: ChannelData, o2: ChannelData): Int =
        compareValues(o1.name.lowercase(Locale.US), o2.name.lowercase(Locale.US))
}
