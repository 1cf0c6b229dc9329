/*
 * Sorts ProgrammeReminderEntry values earliest startTimeMs first, the same ordering
 * ReminderItemsComparator applies.
 */
package com.pelnotra.iptv.ui.main

import com.pelnotra.iptv.ui.main.FinalTVActivity.ProgrammeReminderEntry

internal class ReminderJsonComparator : Comparator<ProgrammeReminderEntry> {
    override fun compare(o1: ProgrammeReminderEntry, o2: ProgrammeReminderEntry): Int =
        compareValues(o1.startTimeMs, o2.startTimeMs)
}
