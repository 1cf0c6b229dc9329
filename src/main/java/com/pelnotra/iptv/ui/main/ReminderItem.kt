package com.pelnotra.iptv.ui.main

/**
 * Start and end times are epoch milliseconds; key identifies the reminder.
 */
data class ReminderItem(
    val key: String,
    val programmeTitle: String,
    val channelName: String,
    val streamUrl: String,
    val logoUrl: String?,
    val startTimeMs: Long,
    val endTimeMs: Long
)
