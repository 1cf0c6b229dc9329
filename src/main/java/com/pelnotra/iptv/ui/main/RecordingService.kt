/*
 * Keeps a foreground service alive while recordings run. Each start intent spawns a thread that
 * copies the stream's bytes to a file until the duration passes, the stream ends or a stop is
 * requested. The recording's entry in RecordingManager goes to RECORDING, then to COMPLETED or
 * FAILED, and is saved each time. A stop intent only flags the id, and the copy loop checks the
 * flag between reads. The service stops itself when no thread is active, checked after each
 * command and after each thread ends.
 */
package com.pelnotra.iptv.ui.main

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.pelnotra.iptv.R
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Foreground service that copies each recording's stream into `<recording folder>/<id>.ts` for its
 * duration, one thread per recording, and stops itself when none is left.
 */
class RecordingService : Service() {

    companion object {
        const val ACTION_START_RECORDING = "com.pelnotra.iptv.ui.main.ACTION_START_RECORDING"
        const val ACTION_STOP_RECORDING = "com.pelnotra.iptv.ui.main.ACTION_STOP_RECORDING"
        private const val CHANNEL_ID = "recordings"
        private const val NOTIFICATION_ID = 0x52EC
        /**
         * Set in onCreate and cleared in onDestroy. Volatile so isRunning reads the current value
         * from any thread.
         */
        @Volatile
        private var running = false

        fun isRunning(): Boolean = running
    }

    /**
     * Maps each recording id to its thread. It blocks duplicate starts, and its emptiness decides
     * when the service stops.
     */
    private val active = ConcurrentHashMap<String, Thread>()
    /**
     * Ids whose stop was requested. Each one is removed when its thread finishes.
     */
    private val stopRequested = ConcurrentHashMap.newKeySet<String>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        // On O and later the channel must exist before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NewerApiCalls.newNotificationChannel(CHANNEL_ID, "Recordings", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_record)
            .setContentTitle(getString(R.string.nav_recordings))
            .setOngoing(true)
            .build()
        // Q and later require the foreground service type here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra becomes "", which start requests ignore.
        val id = intent?.getStringExtra(RecordingReceiver.EXTRA_RECORDING_ID).orEmpty()
        when (intent?.action) {
            ACTION_START_RECORDING -> if (id.isNotBlank() && !active.containsKey(id)) {
                // A missing duration defaults to 0. The deadline has then already passed, so the
                // file is created empty and marked COMPLETED.
                record(id, intent.getStringExtra("extra_stream_url").orEmpty(), intent.getLongExtra("extra_duration_ms", 0L))
            }
            // Only flags the id. A read blocked in the copy loop can delay the stop by up to the
            // 15-second read timeout.
            ACTION_STOP_RECORDING -> stopRequested.add(id)
        }
        // With nothing active, a stop or an ignored start ends the service at once.
        if (active.isEmpty()) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    private fun record(id: String, streamUrl: String, durationMs: Long) {
        // Initialized before the entry lookup and the folder path use it.
        RecordingManager.init(this)
        updateEntry(id) { it.status = "RECORDING" }
        val file = File(RecordingManager.getRecordingFolderPath(this), "$id.ts")
        val thread = Thread {
            val written = runCatching {
                file.parentFile?.mkdirs()
                // The deadline counts from when the thread runs, not from when the intent arrived.
                val deadline = System.currentTimeMillis() + durationMs
                val connection = URL(streamUrl).openConnection().apply {
                    connectTimeout = 15_000
                    readTimeout = 15_000
                }
                connection.getInputStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (System.currentTimeMillis() < deadline && id !in stopRequested) {
                            val n = input.read(buffer)
                            // If the stream ends early, the loop exits and the recording still
                            // counts as successful.
                            if (n < 0) break
                            output.write(buffer, 0, n)
                        }
                    }
                }
            }.isSuccess
            updateEntry(id) {
                it.status = if (written) "COMPLETED" else "FAILED"
                if (written) it.localFilePath = file.absolutePath
            }
            // The id is removed only after the final status is saved.
            active.remove(id)
            stopRequested.remove(id)
            // Posted to the main thread, which checks emptiness again because another recording
            // may have started in the meantime.
            Handler(Looper.getMainLooper()).post { if (active.isEmpty()) stopSelf() }
        }
        active[id] = thread
        thread.start()
    }

    /**
     * Locks on RecordingManager so recording threads and the main thread never interleave list
     * changes and saves. An unknown id changes nothing but still saves.
     */
    private fun updateEntry(id: String, change: (RecordingEntry) -> Unit) = synchronized(RecordingManager) {
        RecordingManager.recordingsList.find { it.id == id }?.let(change)
        RecordingManager.save(this)
    }
}
