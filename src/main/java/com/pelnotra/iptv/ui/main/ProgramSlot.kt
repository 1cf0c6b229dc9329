/*
 * Immutable value for one programme slot: title, time labels, layout width weight, start time, and
 * flags for current, catch-up, reminder and recording states.
 */
package com.pelnotra.iptv.ui.main

data class ProgramSlot(
    val title: String,
    val startLabel: String,
    val endLabel: String,
    val widthWeight: Float,
    val isCurrent: Boolean,
    val startTimeMs: Long = 0L,
    val isCatchup: Boolean = false,
    val hasReminder: Boolean = false,
    val hasRecording: Boolean = false,
    val hasScheduledRecording: Boolean = false,
    val hasCompletedRecording: Boolean = false,
    val description: String = ""
)
