/*
 * One recording's stream, programme, start and length, with a changeable status and an optional
 * local file path.
 */
package com.pelnotra.iptv.ui.main

data class RecordingEntry(
    val id: String,
    val channelName: String,
    val streamUrl: String,
    val programmeTitle: String,
    val startTimeMs: Long,
    val durationMs: Long,
    var status: String,
    var localFilePath: String? = null,
    val playlistName: String = ""
)
