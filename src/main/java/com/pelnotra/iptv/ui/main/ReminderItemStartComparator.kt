/*
 * Sorts reminders by ascending start time, the same order as the fast-path comparator.
 */
package com.pelnotra.iptv.ui.main

class ReminderItemStartComparator : java.util.Comparator<FinalTVActivity.ProgrammeReminderEntry> {
    override fun compare(o1: FinalTVActivity.ProgrammeReminderEntry, o2: FinalTVActivity.ProgrammeReminderEntry): Int = compareValues(
        o1.startTimeMs,
        o2.startTimeMs
    )
}
