/*
 * Sorts ProgramSlot elements by ascending startTimeMs, and the unchecked cast requires every
 * element to be a ProgramSlot.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.ProgramSlot

internal class ProgramSlotStartComparator<T> : Comparator<T> {
                override fun compare(a: T, b: T): Int =
                    compareValues((a as ProgramSlot).startTimeMs, (b as ProgramSlot).startTimeMs)
            }
