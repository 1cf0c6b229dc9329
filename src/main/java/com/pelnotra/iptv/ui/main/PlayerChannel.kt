package com.pelnotra.iptv.ui.main

/**
 * Channel data for the player channel panel — lightweight copy of the fields needed to
 * render a hero program card.
 */
data class PlayerChannel(
    val name: String,
    val program: String,
    /** Raw stream URL for playback. */
    val streamUrl: String,
    val logoUrl: String?,
    val programTimeLabel: String,
    val durationLabel: String,
    val progressPercent: Int,
    val slots: List<ProgramSlot>,
    /** Group/category of the channel — empty string if not loaded. */
    val category: String = "",
    /** Stream ID — -1 when not set. */
    val streamId: Int = -1
)
