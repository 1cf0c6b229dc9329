/*
 * Orders ProgrammeReminderEntry items by ascending startTimeMs; a non-ProgrammeReminderEntry
 * element fails the cast during comparison.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.FinalTVActivity

internal class ReminderChannelItemsStartTimeComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int = compareValues((a as FinalTVActivity.ProgrammeReminderEntry).startTimeMs, (b as FinalTVActivity.ProgrammeReminderEntry).startTimeMs)
    }
