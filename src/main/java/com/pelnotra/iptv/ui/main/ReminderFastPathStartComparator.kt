/*
 * Orders programme reminders by start time, earliest first, and treats equal starts as equal.
 */
package com.pelnotra.iptv.ui.main

class ReminderFastPathStartComparator : java.util.Comparator<FinalTVActivity.ProgrammeReminderEntry> {
    override fun compare(o1: FinalTVActivity.ProgrammeReminderEntry, o2: FinalTVActivity.ProgrammeReminderEntry): Int = compareValues(
        o1.startTimeMs,
        o2.startTimeMs
    )
}
