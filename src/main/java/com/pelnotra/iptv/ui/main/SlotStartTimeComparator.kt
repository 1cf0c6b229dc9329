/*
 * Orders ProgramSlot values by ascending startTimeMs; equal starts tie.
 */
package com.pelnotra.iptv.ui.main

internal class SlotStartTimeComparator : Comparator<ProgramSlot> {
    override fun compare(o1: ProgramSlot, o2: ProgramSlot): Int =
        compareValues(o1.startTimeMs, o2.startTimeMs)
}
