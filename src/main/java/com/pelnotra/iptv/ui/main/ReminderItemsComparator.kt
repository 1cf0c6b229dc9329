/*
 * Orders ProgrammeReminderEntry items by ascending startTimeMs, so the soonest reminder comes
 * first; equal start times tie.
 */
package com.pelnotra.iptv.ui.main

import com.pelnotra.iptv.ui.main.FinalTVActivity.ProgrammeReminderEntry

internal class ReminderItemsComparator : Comparator<ProgrammeReminderEntry> {
    override fun compare(o1: ProgrammeReminderEntry, o2: ProgrammeReminderEntry): Int =
        compareValues(o1.startTimeMs, o2.startTimeMs)
}
