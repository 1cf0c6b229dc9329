/*
 * Compares strings by integer value, counting non-numeric ones as 0, so "9" sorts before "10".
 */
package com.pelnotra.iptv.ui.main

private class EpisodeNumberComparator : Comparator<String> {
    override fun compare(o1: String, o2: String) =
        compareValues(o1.toIntOrNull() ?: 0, o2.toIntOrNull() ?: 0)
}
