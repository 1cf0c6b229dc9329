/*
 * Orders programme search hits by start time, earliest first.
 */
package com.pelnotra.iptv.ui.main

class SearchProgrammeStartComparator : java.util.Comparator<ProgramHit> {
    override fun compare(p1: ProgramHit, p2: ProgramHit): Int = compareValues(p1.startMs, p2.startMs)
}
