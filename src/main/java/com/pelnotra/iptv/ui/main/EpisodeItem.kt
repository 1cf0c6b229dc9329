package com.pelnotra.iptv.ui.main

/**
 * One episode row of a series; durationMs is the saved video length (0 when never played).
 */
data class EpisodeItem(
    val id: String,
    val label: String,
    val duration: String,
    val plot: String,
    val streamUrl: String,
    val posterUrl: String?,
    val resumePositionMs: Long,
    val durationMs: Long,
    val watched: Boolean
)
