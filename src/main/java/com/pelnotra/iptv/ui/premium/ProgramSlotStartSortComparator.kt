/*
 * Orders ProgramSlot items by startTimeMs from earliest to latest, and each compared item must be
 * a ProgramSlot.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.ProgramSlot

internal class ProgramSlotStartSortComparator<T> : Comparator<T> {
                        override fun compare(a: T, b: T): Int =
                            compareValues((a as ProgramSlot).startTimeMs, (b as ProgramSlot).startTimeMs)
                    }
