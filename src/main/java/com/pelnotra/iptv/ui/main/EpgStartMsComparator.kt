/*
 * Orders EpgProgramme entries by ascending startMs; equal starts compare as ties.
 */
package com.pelnotra.iptv.ui.main

internal class EpgStartMsComparator : Comparator<EpgProgramme> {
    override fun compare(o1: EpgProgramme, o2: EpgProgramme): Int =
        compareValues(o1.startMs, o2.startMs)
}
