/*
 * Orders EpgProgramme elements by startMs, earliest first; each compared element must be an
 * EpgProgramme.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.EpgProgramme

internal class XmltvStartMsComparator<T> : Comparator<T> {
                    override fun compare(a: T, b: T): Int = compareValues((a as EpgProgramme).startMs, (b as EpgProgramme).startMs)
                }
