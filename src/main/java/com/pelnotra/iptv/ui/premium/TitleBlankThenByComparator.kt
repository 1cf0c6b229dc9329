/*
 * Breaks baseComparator ties by title blankness: a slot with a non-blank title sorts ahead, since
 * false orders before true.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.ProgramSlot

internal class TitleBlankThenByComparator<T>(
        private val baseComparator: Comparator<T>,
    ) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val c0 = baseComparator.compare(a, b)
            if (c0 != 0) return c0
            return compareValues((a as ProgramSlot).title.isBlank(), (b as ProgramSlot).title.isBlank())
        }
    }
