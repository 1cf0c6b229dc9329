/*
 * Breaks thisThenBy ties by title blankness: a slot with a real title precedes one whose title is
 * empty or whitespace.
 */
package com.pelnotra.iptv.ui.main

internal class SlotBlankTitleSecondComparator(
    private val thisThenBy: Comparator<ProgramSlot>
) : Comparator<ProgramSlot> {
    override fun compare(o1: ProgramSlot, o2: ProgramSlot): Int {
        val base = thisThenBy.compare(o1, o2)
        if (base != 0) return base
        val b1 = o1.title.isBlank()
        val b2 = o2.title.isBlank()
        return compareValues(b1, b2)
    }
}
