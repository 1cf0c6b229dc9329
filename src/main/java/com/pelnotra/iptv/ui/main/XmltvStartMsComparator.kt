/*
 * Orders EpgProgramme entries earliest startMs first, matching EpgStartMsComparator.
 */
package com.pelnotra.iptv.ui.main

internal class XmltvStartMsComparator : Comparator<EpgProgramme> {
    override fun compare(o1: EpgProgramme, o2: EpgProgramme): Int =
        compareValues(o1.startMs, o2.startMs)
}
