package com.pelnotra.iptv.ui.premium

/**
 * Sorts reminder entries by startTimeMs ascending; any other element type throws
 * ClassCastException.
 */
internal class ReminderChannelItemsStartTimeComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int = compareValues((a as PremiumTvActivity.ProgrammeReminderEntry).startTimeMs, (b as PremiumTvActivity.ProgrammeReminderEntry).startTimeMs)
    }
