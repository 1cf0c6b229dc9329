/*
 * Keeps a process-wide list of recording entries, stored as one JSON array string in shared
 * preferences, and starts recordings through the alarm service and a recording service. Each
 * public operation calls init first. init loads the list once and marks entries left in RECORDING
 * as INTERRUPTED when the service is not running. Each change updates the in-memory list under the
 * object's lock and then rewrites the whole array with save. Scheduled entries get a wake-up alarm
 * keyed by the hash of their id, while instant ones start the service directly. Deletion and
 * cleanup find files through entry paths or names built from the id, and the storage helpers
 * report free space and candidate folders.
 */
package com.pelnotra.iptv.ui.main

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.StatFs
import android.os.storage.StorageManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object RecordingManager {
    
    private const val PREFS_NAME = "recordings_prefs"
    private const val KEY_RECORDINGS = "recordings_list"
    private const val KEY_RECORDING_PATH = "recording_folder_path"
    
    /**
     * Only startInstantRecording checks this limit, against entries whose status is RECORDING;
     * addScheduledRecording does not count toward it or check it.
     */
    const val MAX_CONCURRENT_RECORDINGS = 2

    val recordingsList = mutableListOf<RecordingEntry>()
    /**
     * Set only at the end of init and never reset, so later init calls skip reloading; call load
     * directly to reread preferences.
     */
    private var initialized = false

    fun init(context: Context) {
        if (initialized) return
        load(context)
        
        // With no running service, any entry still persisted as RECORDING is marked INTERRUPTED;
        // save runs only when at least one such entry exists.
        if (!RecordingService.isRunning()) {
            val orphaned = recordingsList.filter { it.status == "RECORDING" }
            if (orphaned.isNotEmpty()) {
                orphaned.forEach { it.status = "INTERRUPTED" }
                save(context)
            }
        }
        
        initialized = true
    }

    fun getRecordingFolderPath(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A blank or missing saved value falls back to filesDir/recordings, and this method does
        // not create that folder.
        val savedPath = prefs.getString(KEY_RECORDING_PATH, "") ?: ""
        
        if (savedPath.isNotBlank()) {
            return savedPath
        }
        
        val dir = File(context.filesDir, "recordings")
        return dir.absolutePath
    }

    fun setRecordingFolderPath(context: Context, path: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_RECORDING_PATH, path).apply()
            
        // The path is stored before the folder is created, and failures from mkdirs are ignored,
        // so the saved path may name a folder that does not exist yet.
        try {
            val dir = File(path)
            dir.mkdirs()
        } catch (_: Exception) {}
    }

    @Synchronized
    fun load(context: Context) {
        // The list is cleared first, so a parse error partway through leaves only the entries read
        // before it.
        recordingsList.clear()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString(KEY_RECORDINGS, "") ?: ""
        if (jsonStr.isNotBlank()) {
            try {
                val array = JSONArray(jsonStr)
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    val id = obj.optString("id").trim()
                    val channelName = obj.optString("channelName").trim()
                    val streamUrl = obj.optString("streamUrl").trim()
                    val programmeTitle = obj.optString("programmeTitle").trim()
                    val startTimeMs = obj.optLong("startTimeMs", 0L)
                    val durationMs = obj.optLong("durationMs", 0L)
                    val status = obj.optString("status").trim()
                    // Blank paths become null; save writes null as an empty string, so this
                    // restores null after a round trip.
                    val localFilePath = obj.optString("localFilePath", null)?.takeIf { it.isNotBlank() }
                    val playlistName = obj.optString("playlistName", "") ?: ""
                    
                    // Entries without an id or stream URL are dropped silently, while the status
                    // is kept as stored, even when it is blank.
                    if (id.isNotBlank() && streamUrl.isNotBlank()) {
                        recordingsList.add(RecordingEntry(
                            id = id,
                            channelName = channelName,
                            streamUrl = streamUrl,
                            programmeTitle = programmeTitle,
                            startTimeMs = startTimeMs,
                            durationMs = durationMs,
                            status = status,
                            localFilePath = localFilePath,
                            playlistName = playlistName
                        ))
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("RECORDINGS", "Error parsing recordings", e)
            }
        }
    }

    @Synchronized
    fun save(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The whole list is written as one string on every call; apply writes asynchronously, but
        // the in-memory list is already current.
        val array = JSONArray()
        recordingsList.forEach { entry ->
            val obj = JSONObject().apply {
                put("id", entry.id)
                put("channelName", entry.channelName)
                put("streamUrl", entry.streamUrl)
                put("programmeTitle", entry.programmeTitle)
                put("startTimeMs", entry.startTimeMs)
                put("durationMs", entry.durationMs)
                put("status", entry.status)
                put("localFilePath", entry.localFilePath ?: "")
                put("playlistName", entry.playlistName)
            }
            array.put(obj)
        }
        prefs.edit().putString(KEY_RECORDINGS, array.toString()).apply()
    }

    fun addScheduledRecording(
        context: Context,
        channelName: String,
        streamUrl: String,
        programmeTitle: String,
        startTimeMs: Long,
        durationMs: Long,
        playlistName: String = ""
    ): RecordingEntry {
        init(context)
        // The id has the form rec_<millis>_<url hash>, so two calls for the same URL within the
        // same millisecond produce equal ids.
        val id = "rec_${System.currentTimeMillis()}_${streamUrl.hashCode()}"
        val entry = RecordingEntry(
            id = id,
            channelName = channelName,
            streamUrl = streamUrl,
            programmeTitle = programmeTitle,
            startTimeMs = startTimeMs,
            durationMs = durationMs,
            status = "SCHEDULED",
            playlistName = playlistName
        )
        // Adding and saving share one lock, so no other save can run in between with a list that
        // lacks this entry.
        synchronized(this) {
            recordingsList.add(entry)
            save(context)
        }
        scheduleAlarm(context, entry)
        return entry
    }

    fun startInstantRecording(
        context: Context,
        channelName: String,
        streamUrl: String,
        programmeTitle: String,
        durationMs: Long = 60 * 60 * 1000L,
        playlistName: String = ""
    ): RecordingEntry {
        init(context)
        
        // Throws before anything is stored, so a refused request leaves the list and preferences
        // unchanged; with the limit of 2, a third concurrent start fails.
        if (getActiveRecordingCount() >= MAX_CONCURRENT_RECORDINGS) {
            throw IllegalStateException("Maximum of $MAX_CONCURRENT_RECORDINGS concurrent recordings reached. Stop an existing recording before starting a new one.")
        }
        
        val id = "rec_${System.currentTimeMillis()}_${streamUrl.hashCode()}"
        val entry = RecordingEntry(
            id = id,
            channelName = channelName,
            streamUrl = streamUrl,
            programmeTitle = programmeTitle,
            startTimeMs = System.currentTimeMillis(),
            durationMs = durationMs,
            status = "RECORDING",
            playlistName = playlistName
        )
        // The entry is persisted as RECORDING before the service is asked to start, so init in a
        // later process can mark it INTERRUPTED if the service is not running then.
        synchronized(this) {
            recordingsList.add(entry)
            save(context)
        }
        startRecordingService(context, entry)
        return entry
    }

    /**
     * Unknown ids return with no effect; the entry is removed from the list, but unlike
     * deleteRecording no file is touched.
     */
    fun cancelRecording(context: Context, id: String) {
        init(context)
        val entry = synchronized(this) {
            recordingsList.find { it.id == id }
        } ?: return
        
        // The alarm is cancelled whatever the status; for an entry that never had an alarm, this
        // only cancels a newly created PendingIntent.
        cancelAlarm(context, entry)
        synchronized(this) {
            recordingsList.remove(entry)
            save(context)
        }
    }

    /**
     * Tries the entry's stored path first, then <folder>/<id>.ts; the entry is removed from the
     * list even when no file was deleted.
     */
    fun deleteRecording(context: Context, id: String) {
        init(context)
        val entry = synchronized(this) {
            recordingsList.find { it.id == id }
        } ?: return

        val files = mutableListOf<File>()
        entry.localFilePath?.let { files.add(File(it)) }
        files.add(File(getRecordingFolderPath(context), "$id.ts"))
        
        // Stops after the first file that was actually deleted
        for (file in files) {
            try {
                if (file.exists()) {
                    val deleted = file.delete()
                    if (!deleted) {
                        android.util.Log.w("RECORDINGS", "file.delete() returned false for: ${file.absolutePath}")
                    } else {
                        break
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("RECORDINGS", "Error deleting file: ${file.absolutePath}", e)
            }
        }

        synchronized(this) {
            recordingsList.remove(entry)
            save(context)
        }
    }

    /**
     * Returns the total size of .ts files directly in the recording folder whose base name matches
     * no known id; for example, rec_5_9.ts with no entry rec_5_9 is counted and deleted. Files
     * stored outside this folder are not examined.
     */
    fun cleanUpOrphanedFiles(context: Context): Long {
        init(context)
        val folder = File(getRecordingFolderPath(context))
        if (!folder.exists() || !folder.isDirectory) return 0L
        
        val knownIds = synchronized(this) {
            recordingsList.map { it.id }.toSet()
        }
        
        var freedBytes = 0L
        // listFiles returns null when the folder cannot be read, and the result is then zero freed
        // bytes.
        folder.listFiles()?.forEach { file ->
            if (file.isFile && file.name.endsWith(".ts")) {
                val recordingId = file.nameWithoutExtension
                if (recordingId !in knownIds) {
                    try {
                        val fileSize = file.length()
                        freedBytes += fileSize
                        file.delete()
                        android.util.Log.d("RECORDINGS", "Deleted orphaned file: ${file.name} (${fileSize} bytes)")
                    } catch (e: Exception) {
                        android.util.Log.e("RECORDINGS", "Could not delete orphaned file: ${file.name}", e)
                    }
                }
            }
        }
        return freedBytes
    }

    /**
     * While the service runs, the stop goes to it by intent and this method leaves the status
     * alone; otherwise an entry still marked RECORDING is set to INTERRUPTED here.
     */
    fun stopRecording(context: Context, id: String) {
        init(context)
        if (RecordingService.isRunning()) {
            val intent = Intent(context, RecordingService::class.java).apply {
                action = "com.pelnotra.iptv.ui.main.ACTION_STOP_RECORDING"
                putExtra("extra_recording_id", id)
            }
            context.startService(intent)
        } else {
            synchronized(this) {
                val entry = recordingsList.find { it.id == id }
                if (entry != null && entry.status == "RECORDING") {
                    entry.status = "INTERRUPTED"
                    save(context)
                }
            }
        }
    }

    private fun scheduleAlarm(context: Context, entry: RecordingEntry) {
        val intent = Intent(context, RecordingReceiver::class.java).apply {
            putExtra("extra_recording_id", entry.id)
        }
        // The request code is the id's hash, and cancelAlarm builds the same component intent with
        // the same code; extras take no part in PendingIntent matching, so both refer to the same
        // alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            entry.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // If an exact alarm throws, the inexact set is used instead, which may fire later than
        // startTimeMs.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    entry.startTimeMs,
                    pendingIntent
                )
            } else {
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    entry.startTimeMs,
                    pendingIntent
                )
            }
        } catch (e: Exception) {
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                entry.startTimeMs,
                pendingIntent
            )
        }
    }

    private fun cancelAlarm(context: Context, entry: RecordingEntry) {
        val intent = Intent(context, RecordingReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            entry.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent as well as the alarm stops the same intent from being sent
        // through any other holder of it.
        pendingIntent.cancel()
    }

    private fun startRecordingService(context: Context, entry: RecordingEntry) {
        val intent = Intent(context, RecordingService::class.java).apply {
            action = "com.pelnotra.iptv.ui.main.ACTION_START_RECORDING"
            putExtra("extra_recording_id", entry.id)
            putExtra("extra_channel_name", entry.channelName)
            putExtra("extra_stream_url", entry.streamUrl)
            putExtra("extra_programme_title", entry.programmeTitle)
            putExtra("extra_duration_ms", entry.durationMs)
        }
        // From Android O the service is started as a foreground service, which then has to call
        // startForeground within the platform's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    fun getActiveRecordingCount(): Int = synchronized(this) {
        recordingsList.count { it.status == "RECORDING" }
    }

    fun isStreamBeingRecorded(streamUrl: String): Boolean = synchronized(this) {
        // Both sides are trimmed, so URLs that differ only in surrounding whitespace still match.
        recordingsList.any { it.status == "RECORDING" && it.streamUrl.trim() == streamUrl.trim() }
    }

    data class StorageInfo(
        val availableBytes: Long,
        val totalBytes: Long,
        val usedByRecordingsBytes: Long,
        val recordingFileCount: Int
    ) {
        fun availableFormatted(): String = formatBytes(availableBytes)
        fun usedFormatted(): String = formatBytes(usedByRecordingsBytes)
        /**
         * Uses binary units, with one decimal for GB and none below that; for example,
         * 1,610,612,736 bytes gives 1.5 GB and 5,242,880 gives 5 MB. Locale.US keeps the point as
         * the decimal separator.
         */
        private fun formatBytes(b: Long): String = when {
            b >= 1_073_741_824L -> String.format(java.util.Locale.US, "%.1f GB", b / 1_073_741_824.0)
            b >= 1_048_576L     -> String.format(java.util.Locale.US, "%.0f MB", b / 1_048_576.0)
            else                -> String.format(java.util.Locale.US, "%.0f KB", b / 1024.0)
        }
    }

    /**
     * Returns null if any step throws, such as StatFs on an unusable path; recording bytes come
     * only from entries that have a localFilePath, and missing files add zero.
     */
    fun getStorageInfo(context: Context): StorageInfo? {
        return try {
            val path = getRecordingFolderPath(context)
            val dir = File(path)
            if (!dir.exists()) dir.mkdirs()
            
            val stat = StatFs(dir.absolutePath)
            stat.restat(dir.absolutePath) // Force refresh stat info
            val blockSize = stat.blockSizeLong
            // Free space is the blocks available to the app times the block size; total uses all
            // blocks.
            val available = stat.availableBlocksLong * blockSize
            val total = stat.blockCountLong * blockSize
            
            val localPaths = synchronized(this) {
                recordingsList.mapNotNull { it.localFilePath }
            }
            
            val recordingBytes = localPaths.sumOf {
                try {
                    val f = File(it)
                    if (f.exists()) f.length() else 0L
                } catch (_: Exception) { 0L }
            }
            
            StorageInfo(available, total, recordingBytes, localPaths.size)
        } catch (_: Exception) { null }
    }

    data class StoragePath(
        val path: String,
        val label: String,
        val isRemovable: Boolean
    )

    /**
     * The internal folder is added first, then one entry per non-null external files directory,
     * each under its own Recordings subfolder.
     */
    fun getAvailableStoragePaths(context: Context): List<StoragePath> {
        val result = mutableListOf<StoragePath>()
        try {
            val internalPath = File(context.filesDir, "recordings").absolutePath
            result.add(StoragePath(internalPath, "Internal Storage (App)", false))

            val externalDirs = context.getExternalFilesDirs(null)
            for ((index, dir) in externalDirs.withIndex()) {
                if (dir == null) continue
                val recPath = File(dir, "Recordings").absolutePath
                
                // Before Android N every volume is treated as not removable; if the lookup throws,
                // any directory after the first is assumed removable.
                val isRemovable = try {
                    val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val volume = storageManager.getStorageVolume(dir)
                        volume?.isRemovable ?: false
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    index > 0
                }
                
                // The index suffix appears only from 2 upward; for example, index 1 gives "USB /
                // SD Card" after trimming and index 2 gives "USB / SD Card 2".
                val label = if (isRemovable) "USB / SD Card ${if (index > 1) index else ""}" else "External Storage"
                result.add(StoragePath(recPath, label.trim(), isRemovable))
            }
        } catch (_: Exception) {}
        return result
    }
}
