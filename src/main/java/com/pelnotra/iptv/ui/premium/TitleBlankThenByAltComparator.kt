/*
 * Uses baseComparator first. On a tie, compareValues on Booleans orders false before true, so a
 * ProgramSlot with a non-blank title precedes a blank-titled one.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.ProgramSlot

internal class TitleBlankThenByAltComparator<T>(
                private val baseComparator: Comparator<T>,
            ) : Comparator<T> {
                override fun compare(a: T, b: T): Int {
                    val c = baseComparator.compare(a, b)
                    if (c != 0) return c
                    return compareValues((a as ProgramSlot).title.isBlank(), (b as ProgramSlot).title.isBlank())
                }
            }
