/*
 * Schedules a periodic background check that compares a remotely published version code with the
 * installed one and, when the remote one is higher, tells the app with a broadcast inside its own
 * package. schedule enqueues UpdateCheckWorker as unique work every 12 hours on a connected
 * network. The worker reads the manifest address from xc_prefs on each run, so a changed setting
 * takes effect at the next run without rescheduling.
 */
package com.pelnotra.iptv.update

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.pelnotra.iptv.ui.main.APP_ACTION_UPDATE_INSTALL_EVENT
import com.pelnotra.iptv.ui.main.FinalTVActivity
import java.net.URL
import java.util.concurrent.TimeUnit

object UpdateCheckScheduler {
    const val WORK_NAME = "update_check"
    /** xc_prefs setting: address of the update manifest ({"versionCode":…,"versionName":…}). */
    const val PREF_MANIFEST_URL = "update_manifest_url"
    /**
     * Extra that carries the manifest's versionCode on the broadcast.
     */
    const val EXTRA_VERSION_CODE = "extra_update_version_code"

    /**
     * KEEP leaves a check that is already enqueued, and its timing, untouched, so calling this on
     * every start does not reset the 12-hour period. Any failure is logged and swallowed.
     */
    fun schedule(context: Context) {
        runCatching {
            val request = PeriodicWorkRequest.Builder(UpdateCheckWorker::class.java, 12, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }.onFailure { Log.w("UPDATE", "Update check not scheduled: ${it.message}") }
    }

    /**
     * Reads the manifest and broadcasts APP_ACTION_UPDATE_INSTALL_EVENT within the app when it names
     * a newer version; a failed or malformed check is retried by WorkManager.
     */
    class UpdateCheckWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork(): Result {
            val url = applicationContext.getSharedPreferences("xc_prefs", Context.MODE_PRIVATE)
                .getString(PREF_MANIFEST_URL, "").orEmpty()
            // With no address configured there is nothing to check; returning success prevents a
            // retry.
            if (url.isBlank()) return Result.success()
            return try {
                // Gson returns null for an empty body; that case is turned into an exception, so
                // it also takes the retry path.
                val payload = Gson().fromJson(URL(url).readText(), UpdatePayload::class.java)
                    ?: throw IllegalStateException("empty update manifest")
                val installed = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).longVersionCode
                // Example: a manifest versionCode of 42 against installed 41 sends the broadcast,
                // while 41 or lower sends nothing.
                if (payload.versionCode > installed) {
                    applicationContext.sendBroadcast(
                        Intent(APP_ACTION_UPDATE_INSTALL_EVENT)
                            .setPackage(applicationContext.packageName)
                            .putExtra(EXTRA_VERSION_CODE, payload.versionCode)
                            .putExtra(FinalTVActivity.EXTRA_UPDATE_VERSION_NAME, payload.versionName)
                    )
                }
                Result.success()
            } catch (e: Exception) {
                Log.w("UPDATE", "Update check failed: ${e.message}")
                // Network, parse and package lookup failures all end here, and WorkManager reruns
                // the work with its backoff.
                Result.retry()
            }
        }
    }
}
