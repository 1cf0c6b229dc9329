/*
 * Turns a scheduled programme reminder into an on-screen warning and then into playback. When the
 * programme is due, or the intent carries ACTION_AUTO_SWITCH, it clears the notification and
 * overlay, broadcasts ACTION_AUTO_SWITCH inside the app and opens the player. Otherwise it
 * broadcasts an overlay request and posts an ongoing notification with a countdown. If the start
 * time is still ahead, it sets an alarm that brings ACTION_AUTO_SWITCH back to this receiver. The
 * reminder key sets the notification id and both request codes, so a repeat reminder with the same
 * key replaces the earlier notification, tap intent and alarm.
 */
package com.pelnotra.iptv.ui.main

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.pelnotra.iptv.R
import com.pelnotra.iptv.ui.player.PlayerActivity

class ProgramReminderReceiver : BroadcastReceiver() {
    companion object {
        const val CHANNEL_ID = "programme_reminders"
        const val ACTION_AUTO_SWITCH = "com.pelnotra.iptv.ui.main.ACTION_REMINDER_AUTO_SWITCH"
        const val ACTION_SHOW_REMINDER_OVERLAY = "com.pelnotra.iptv.ui.main.ACTION_SHOW_REMINDER_OVERLAY"
        const val ACTION_DISMISS_REMINDER_OVERLAY = "com.pelnotra.iptv.ui.main.ACTION_DISMISS_REMINDER_OVERLAY"
        const val EXTRA_REMINDER_KEY = "extra_reminder_key"
        const val EXTRA_CHANNEL_NAME = "extra_channel_name"
        const val EXTRA_PROGRAMME_TITLE = "extra_programme_title"
        const val EXTRA_STREAM_URL = "extra_stream_url"
        const val EXTRA_START_TIME_MS = "extra_start_time_ms"
        const val EXTRA_OVERLAY_TITLE = "extra_overlay_title"
        const val EXTRA_OVERLAY_TEXT = "extra_overlay_text"
    }

    override fun onReceive(context: Context, intent: Intent) {
        ensureChannel(context)
        // A missing key becomes empty. A blank key gives a time-based notification id, and no
        // auto-switch alarm is set for it.
        val key = intent.getStringExtra(EXTRA_REMINDER_KEY).orEmpty()
        // A missing start time reads as 0, and the 1..now range below excludes it, so 0 never
        // counts as due.
        val startMs = intent.getLongExtra(EXTRA_START_TIME_MS, 0L)
        val now = System.currentTimeMillis()
        val isAutoSwitch = intent.action == ACTION_AUTO_SWITCH

        // Example: startMs = now - 5000 is due and goes straight to playback, while startMs = 0
        // falls through to the notification branch.
        if (isAutoSwitch || (startMs in 1L..now)) {
            // Programme is due: clear the reminder UI and switch to it.
            cancelNotification(context, key)
            dismissReminderOverlay(context)
            startReminderPlayback(context, intent)
            return
        }

        val channelName = intent.getStringExtra(EXTRA_CHANNEL_NAME).orEmpty()
        // An empty title falls back to a fixed label, so the overlay and notification always have
        // a title.
        val programmeTitle = intent.getStringExtra(EXTRA_PROGRAMME_TITLE).orEmpty().ifBlank { "Programme reminder" }
        // Integer division drops partial seconds, so startMs = now + 125500 gives 125, which shows
        // as "2m 05s".
        val remainingSeconds = ((startMs - now) / 1000L).coerceAtLeast(0L)
        val overlayText = if (channelName.isNotBlank()) {
            "Starts in ${formatCountdown(remainingSeconds)} on $channelName. Switching automatically."
        } else {
            "Starts in ${formatCountdown(remainingSeconds)}. Switching automatically."
        }

        showReminderOverlay(context, programmeTitle, overlayText)
        val openIntent = buildPlayerLaunchIntent(context, intent)
        // The tap opens the same player intent. FLAG_UPDATE_CURRENT puts the newest extras into an
        // existing PendingIntent for this key.
        val openPending = PendingIntent.getActivity(
            context,
            autoSwitchRequestCode(key),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.iptv_logo)
            .setContentTitle(programmeTitle)
            .setContentText(overlayText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(overlayText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(openPending)
        // The id comes from the key, so posting again for the same key replaces the notification
        // rather than adding one.
        NotificationManagerCompat.from(context).notify(notificationId(key), builder.build())

        // Only a future start time arms the alarm, and the alarm later takes the due branch above.
        if (startMs > now) {
            scheduleAutoSwitch(context, intent, startMs)
            return
        }

        // This is reached only when startMs <= 0, so the notification has been posted and playback
        // starts at once.
        startReminderPlayback(context, intent)
    }

    private fun startReminderPlayback(context: Context, sourceIntent: Intent) {
        // Copies the reminder extras so listeners inside this package get the same channel, title,
        // URL and key.
        val broadcast = Intent(ACTION_AUTO_SWITCH).apply {
            setPackage(context.packageName)
            putExtra(EXTRA_CHANNEL_NAME, sourceIntent.getStringExtra(EXTRA_CHANNEL_NAME).orEmpty())
            putExtra(EXTRA_PROGRAMME_TITLE, sourceIntent.getStringExtra(EXTRA_PROGRAMME_TITLE).orEmpty())
            putExtra(EXTRA_START_TIME_MS, sourceIntent.getLongExtra(EXTRA_START_TIME_MS, 0L))
            putExtra(EXTRA_STREAM_URL, sourceIntent.getStringExtra(EXTRA_STREAM_URL).orEmpty())
            putExtra(EXTRA_REMINDER_KEY, sourceIntent.getStringExtra(EXTRA_REMINDER_KEY).orEmpty())
        }
        context.sendBroadcast(broadcast)

        val launchIntent = buildPlayerLaunchIntent(context, sourceIntent)
        // Any exception from startActivity is discarded, so a refused launch leaves only the
        // broadcast sent above.
        runCatching {
            context.startActivity(launchIntent)
        }
    }

    private fun buildPlayerLaunchIntent(context: Context, sourceIntent: Intent): Intent {
        val channelName = sourceIntent.getStringExtra(EXTRA_CHANNEL_NAME).orEmpty()
        val programmeTitle = sourceIntent.getStringExtra(EXTRA_PROGRAMME_TITLE).orEmpty()
        val streamUrl = sourceIntent.getStringExtra(EXTRA_STREAM_URL).orEmpty()

        // Blank values get fixed labels, and the same values go into both the channel object and
        // the intent extras.
        val chName = channelName.ifBlank { "Reminder" }
        val progTitle = programmeTitle.ifBlank { "Live" }

        val channel = PlayerChannel(
            chName,
            progTitle,
            streamUrl,
            null,
            "",
            "",
            0,
            emptyList()
        )
        // The player reads its channel list from these static fields, so they must be set before
        // the launch intent is used; this also replaces any list the player already held. A
        // notification is tapped later, when the fields may hold another list, so the intent also
        // carries the channel and the player prefers it.
        PlayerActivity.pendingChannels = listOf(channel)
        PlayerActivity.pendingIndex = 0
        PlayerActivity.pendingStartStreamUrl = ""
        PlayerActivity.pendingStartPositionMs = -1L

        return Intent(context, PlayerActivity::class.java).apply {
            // NEW_TASK is needed because a receiver's Context is not an Activity. CLEAR_TOP with
            // SINGLE_TOP sends the intent to a player already on top instead of creating another.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_CHANNEL_NAME, chName)
            putExtra(EXTRA_PROGRAMME_TITLE, progTitle)
            putExtra(EXTRA_STREAM_URL, streamUrl)
        }
    }

    private fun scheduleAutoSwitch(context: Context, sourceIntent: Intent, triggerAtMs: Long) {
        val key = sourceIntent.getStringExtra(EXTRA_REMINDER_KEY).orEmpty()
        // With a blank key no alarm is set, so the ongoing notification stays until something else
        // cancels it.
        if (key.isBlank()) return
        // The explicit component and action bring the alarm back to onReceive, where isAutoSwitch
        // sends it down the due branch.
        val switchIntent = Intent(context, ProgramReminderReceiver::class.java).apply {
            action = ACTION_AUTO_SWITCH
            putExtra(EXTRA_CHANNEL_NAME, sourceIntent.getStringExtra(EXTRA_CHANNEL_NAME).orEmpty())
            putExtra(EXTRA_PROGRAMME_TITLE, sourceIntent.getStringExtra(EXTRA_PROGRAMME_TITLE).orEmpty())
            putExtra(EXTRA_START_TIME_MS, sourceIntent.getLongExtra(EXTRA_START_TIME_MS, 0L))
            putExtra(EXTRA_STREAM_URL, sourceIntent.getStringExtra(EXTRA_STREAM_URL).orEmpty())
            putExtra(EXTRA_REMINDER_KEY, key)
        }
        // Same key gives the same request code and an equal intent, so this alarm replaces any
        // earlier one for that reminder.
        val pending = PendingIntent.getBroadcast(
            context,
            autoSwitchRequestCode(key),
            switchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The trigger is kept at least 2 s ahead: triggerAtMs = now + 500 becomes now + 2000.
        val safeTime = triggerAtMs.coerceAtLeast(System.currentTimeMillis() + 2000L)
        // setExactAndAllowWhileIdle and setExact throw SecurityException when exact alarms are not
        // permitted; each fallback is less precise, ending with an inexact set().
        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTime, pending)
        } catch (e: SecurityException) {
            try {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, safeTime, pending)
            } catch (stillDenied: SecurityException) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, safeTime, pending)
            }
        } catch (e: Throwable) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, safeTime, pending)
        }
    }

    private fun cancelNotification(context: Context, reminderKey: String) {
        NotificationManagerCompat.from(context).cancel(notificationId(reminderKey))
    }

    private fun showReminderOverlay(context: Context, title: String, text: String) {
        val broadcast = Intent(ACTION_SHOW_REMINDER_OVERLAY).apply {
            setPackage(context.packageName)
            putExtra(EXTRA_OVERLAY_TITLE, title)
            putExtra(EXTRA_OVERLAY_TEXT, text)
        }
        context.sendBroadcast(broadcast)
    }

    private fun dismissReminderOverlay(context: Context) {
        val broadcast = Intent(ACTION_DISMISS_REMINDER_OVERLAY).apply {
            setPackage(context.packageName)
        }
        context.sendBroadcast(broadcast)
    }

    private fun notificationId(reminderKey: String): Int {
        // A blank key gives an id from the current time, so each call, including
        // cancelNotification, computes a new id.
        return if (reminderKey.isNotBlank()) reminderKey.hashCode() else (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
    }

    private fun autoSwitchRequestCode(reminderKey: String): Int {
        // XOR with a fixed constant keeps the request code tied to the key but different from the
        // key's notification id.
        return reminderKey.hashCode() xor 0x52A71C
    }

    private fun formatCountdown(totalSeconds: Long): String {
        val min = totalSeconds / 60L
        val sec = totalSeconds % 60L
        // For 125 s this gives "2m 05s", for 42 s "42s", and for 0 s "0s".
        return if (min > 0L) "%dm %02ds".format(min, sec) else "%ds".format(sec)
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26. Creating an existing channel id again does
        // not reset its importance, so calling this on every broadcast is harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Programme reminders",
            NotificationManager.IMPORTANCE_HIGH
        )
        manager.createNotificationChannel(channel)
    }
}
