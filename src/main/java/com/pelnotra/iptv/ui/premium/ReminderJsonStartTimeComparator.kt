/*
 * Sorts ProgrammeReminderEntry elements earliest first by startTimeMs, and every element must be a
 * ProgrammeReminderEntry.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.FinalTVActivity

internal class ReminderJsonStartTimeComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int = compareValues((a as FinalTVActivity.ProgrammeReminderEntry).startTimeMs, (b as FinalTVActivity.ProgrammeReminderEntry).startTimeMs)
    }
