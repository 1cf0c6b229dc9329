package com.pelnotra.iptv.ui.premium

/**
 * Sorts reminder entries by startTimeMs ascending; other element types throw ClassCastException.
 */
internal class ReminderJsonStartTimeComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int = compareValues((a as PremiumTvActivity.ProgrammeReminderEntry).startTimeMs, (b as PremiumTvActivity.ProgrammeReminderEntry).startTimeMs)
    }
