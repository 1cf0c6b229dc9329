/*
 * Handles a broadcast that carries a recording id and looks the id up in RecordingManager's shared
 * list. If that entry is still SCHEDULED, it starts RecordingService with the entry's stream,
 * title and duration. A missing or blank id, an unknown id, or an entry in any other status is
 * ignored, so a repeated broadcast does not restart a recording.
 */
package com.pelnotra.iptv.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class RecordingReceiver : BroadcastReceiver() {
    companion object {
        const val EXTRA_RECORDING_ID = "extra_recording_id"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val recordingId = intent.getStringExtra(EXTRA_RECORDING_ID) ?: ""
        if (recordingId.isBlank()) return

        // Verify recording scheduled entry exists and start it
        RecordingManager.init(context)
        // Searches while holding RecordingManager's monitor, which protects only against code that
        // locks the same object.
        val entry = synchronized(RecordingManager) {
            RecordingManager.recordingsList.find { it.id == recordingId }
        }

        if (entry != null && entry.status == "SCHEDULED") {
            // Start recording service
            val intentSvc = Intent(context, RecordingService::class.java).apply {
                action = "com.pelnotra.iptv.ui.main.ACTION_START_RECORDING"
                putExtra(EXTRA_RECORDING_ID, entry.id)
                putExtra("extra_channel_name", entry.channelName)
                putExtra("extra_stream_url", entry.streamUrl)
                putExtra("extra_programme_title", entry.programmeTitle)
                putExtra("extra_duration_ms", entry.durationMs)
            }
            // From Android O onward, a service started from a broadcast must use
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentSvc)
            } else {
                context.startService(intentSvc)
            }
        }
    }
}
