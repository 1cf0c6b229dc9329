/*
 * Holds one row of the channel guide: the channel's identity, the current program's text and
 * progress, its program slots, and flags for favorite, catch-up and header rows.
 */
package com.pelnotra.iptv.ui.main

data class GuideChannel(
    val number: Int,
    val name: String,
    val currentProgram: String,
    val description: String,
    val categoryLabel: String,
    val streamUrl: String,
    val logoUrl: String?,
    val isFavorite: Boolean,
    val programTimeLabel: String,
    val durationLabel: String,
    val progressPercent: Int,
    val slots: List<ProgramSlot>,
    val hasCatchup: Boolean = false,
    val isHeader: Boolean = false,
    val headerLabel: String = "",
    val dayStartMs: Long = 0,
    val streamId: Int = -1,
)
