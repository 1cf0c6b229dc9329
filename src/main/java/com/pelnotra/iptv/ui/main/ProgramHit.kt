/*
 * Holds one programme match: its stream, times and catch-up flag.
 */
package com.pelnotra.iptv.ui.main

data class ProgramHit(
    val stream: FinalTVActivity.XcStream,
    val programme: EpgProgramme,
    val startMs: Long,
    val stopMs: Long,
    val isCatchup: Boolean,
)
