/*
 * One programme guide entry for a channel, timed by start and stop milliseconds.
 */
package com.pelnotra.iptv.ui.main

data class EpgProgramme(
    val channelId: String,
    val title: String,
    val startMs: Long,
    val stopMs: Long,
    val description: String = ""
)
