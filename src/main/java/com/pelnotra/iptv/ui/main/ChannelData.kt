/*
 * Immutable record of one channel or title: its display text, stream and artwork URLs, archive
 * availability and resume position. Only name, description and category are required.
 */
package com.pelnotra.iptv.ui.main

data class ChannelData(
    val name: String,
    val description: String,
    val category: String,
    val streamUrl: String = "",
    val logoUrl: String? = null,
    val epgChannelId: String = "",
    val rating: String = "",
    val genre: String = "",
    val runtime: String = "",
    val backdropUrl: String? = null,
    val hasArchive: Boolean = false,
    val archiveDuration: Int = 0,
    // Resume / progress state.
    val resumePositionMs: Long = 0L,
    val durationMs: Long = 0L,
    // Original stream id, -1 when unknown.
    val streamId: Int = -1
)
