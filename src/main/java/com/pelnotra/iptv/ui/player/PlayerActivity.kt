/*
 * Plays a list of streams full screen with ExoPlayer, starting from what the caller left in the
 * companion's pending fields, and records how far each item got. takePending copies those fields
 * into channels, index and autoPlayNext and calls play. Key presses, the end of an item and
 * reminder broadcasts all move to another entry through the same play method. saveProgress writes
 * the position into two SharedPreferences files keyed by the stream URL's hash; it runs before a
 * key switch, on pause, on a new intent and when an item ends. A playback error hands the current
 * stream to CompatibilityPlayerActivity, and leaving by Home enters picture-in-picture with a
 * play/pause action that comes back as a broadcast.
 */
package com.pelnotra.iptv.ui.player

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.pelnotra.iptv.R
import com.pelnotra.iptv.ui.main.NewerApiCalls
import com.pelnotra.iptv.ui.main.PlayerChannel
import com.pelnotra.iptv.ui.main.ProgramReminderReceiver

/**
 * Full-screen player. Callers hand it work through the pending* fields before starting it.
 */
class PlayerActivity : AppCompatActivity() {

    companion object {
        /**
         * takePending reads the list, index, start URL and start position but does not clear them,
         * so a later hand-over that sets none of them reuses the same values.
         */
        var pendingChannels: List<PlayerChannel> = emptyList()
        var pendingIndex: Int = 0
        /**
         * The resume position is used only when this equals the URL of the stream at the starting
         * index; otherwise playback starts at the default position.
         */
        var pendingStartStreamUrl: String = ""
        /**
         * In milliseconds. play seeks only to a positive value, so -1 or 0 means no seek.
         */
        var pendingStartPositionMs: Long = -1L
        /**
         * takePending resets this after reading it, so each start has to request auto-play again.
         */
        var pendingAutoPlayNext: Boolean = false
        /**
         * Sent by the picture-in-picture action and handled by the receiver, which flips
         * playWhenReady.
         */
        const val ACTION_TOGGLE_PLAYBACK = "com.pelnotra.iptv.ui.player.ACTION_TOGGLE_PLAYBACK"
        /**
         * resume_prefs holds a position and a duration for each stream, and watched_prefs holds a
         * flag for each stream; the detail pages read both.
         */
        private const val RESUME_PREF = "resume_prefs"
        private const val WATCHED_PREF = "watched_prefs"
        /** Share of an item that counts as watched. */
        private const val WATCHED_FRACTION = 0.95
    }

    private lateinit var playerView: PlayerView
    private lateinit var channelName: TextView
    private lateinit var programTitle: TextView
    private lateinit var reminderBanner: View
    private lateinit var reminderTitle: TextView
    private lateinit var reminderText: TextView
    private lateinit var player: ExoPlayer

    /**
     * index is set only by play, which reads channels[index] at once, so it is valid once
     * something has played. channels is replaced as a whole by takePending or by an auto-switch to
     * a stream that is not in the list.
     */
    private var channels: List<PlayerChannel> = emptyList()
    private var index = 0
    private var autoPlayNext = false

    /**
     * Registered in onCreate and unregistered in onDestroy, so it handles these actions only while
     * this activity exists.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ProgramReminderReceiver.ACTION_SHOW_REMINDER_OVERLAY -> {
                    reminderTitle.text = intent.getStringExtra(ProgramReminderReceiver.EXTRA_OVERLAY_TITLE)
                    reminderText.text = intent.getStringExtra(ProgramReminderReceiver.EXTRA_OVERLAY_TEXT)
                    reminderBanner.visibility = View.VISIBLE
                }
                ProgramReminderReceiver.ACTION_DISMISS_REMINDER_OVERLAY -> reminderBanner.visibility = View.GONE
                ProgramReminderReceiver.ACTION_AUTO_SWITCH -> {
                    reminderBanner.visibility = View.GONE
                    // An auto-switch whose intent has no stream URL only hides the banner.
                    val reminded = reminderChannel(intent) ?: return
                    // A stream already in the list plays at its own index, so up and down keep
                    // moving through the list. Otherwise the list is replaced by the single
                    // reminded channel.
                    val known = channels.indexOfFirst { it.streamUrl == reminded.streamUrl }
                    if (known >= 0) {
                        play(known, -1L)
                    } else {
                        channels = listOf(reminded)
                        play(0, -1L)
                    }
                }
                ACTION_TOGGLE_PLAYBACK -> player.playWhenReady = !player.playWhenReady
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        playerView = findViewById(R.id.player_view)
        channelName = findViewById(R.id.playerChannelName)
        programTitle = findViewById(R.id.playerProgramTitle)
        reminderBanner = findViewById(R.id.playerReminderBanner)
        reminderTitle = findViewById(R.id.playerReminderTitle)
        reminderText = findViewById(R.id.playerReminderText)

        // The player must exist before takePending, because play uses it at once.
        player = ExoPlayer.Builder(this).build()
        playerView.player = player
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Only the end of an item is handled. saveProgress then uses the full duration, so
                // the item is marked watched, and with autoPlayNext the next entry starts. After
                // the last entry playback just stops.
                if (state != Player.STATE_ENDED) return
                saveProgress()
                if (autoPlayNext && index < channels.lastIndex) play(index + 1, -1L)
            }

            override fun onPlayerError(error: PlaybackException) {
                // The platform decoder may still play what ExoPlayer cannot.
                val ch = channels.getOrNull(index) ?: return
                startActivity(Intent(this@PlayerActivity, CompatibilityPlayerActivity::class.java)
                    .putExtra(CompatibilityPlayerActivity.EXTRA_STREAM_URL, ch.streamUrl)
                    .putExtra(CompatibilityPlayerActivity.EXTRA_CHANNEL_NAME, ch.name))
                // finish follows startActivity, so the fallback player takes this screen's place
                // instead of stacking on top of it.
                finish()
            }
        })

        val filter = IntentFilter().apply {
            addAction(ProgramReminderReceiver.ACTION_SHOW_REMINDER_OVERLAY)
            addAction(ProgramReminderReceiver.ACTION_DISMISS_REMINDER_OVERLAY)
            addAction(ProgramReminderReceiver.ACTION_AUTO_SWITCH)
            addAction(ACTION_TOGGLE_PLAYBACK)
        }
        // From Android 13 a receiver registered at runtime must say whether it is exported. Not
        // exporting it keeps other apps from delivering these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NewerApiCalls.registerPlayerReceiver(this, receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        // takePending may finish the activity when no channels were handed over; onDestroy still
        // unregisters the receiver.
        takePending(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Saves the item playing now before the new hand-over replaces channels and index.
        saveProgress()
        takePending(intent)
    }

    /**
     * Reads what the caller handed over; the auto-play flag applies to this hand-over only. A
     * reminder's intent carries its own channel, which wins over the fields.
     */
    private fun takePending(intent: Intent) {
        // A reminder intent naming a stream gives a one-entry list, so pendingIndex is then
        // clamped to 0.
        channels = reminderChannel(intent)?.let { listOf(it) } ?: pendingChannels
        autoPlayNext = pendingAutoPlayNext
        // Cleared at once, so a later start that does not set it plays without auto-next.
        pendingAutoPlayNext = false
        // With nothing to play, the activity closes without touching the player.
        if (channels.isEmpty()) {
            finish()
            return
        }
        // Keeps an out-of-range index inside the list. For example, pendingIndex 7 with three
        // channels starts at 2, and -1 starts at 0.
        val start = pendingIndex.coerceIn(0, channels.lastIndex)
        play(start, if (pendingStartStreamUrl == channels[start].streamUrl) pendingStartPositionMs else -1L)
    }

    /** The channel a reminder's intent names, or null when it names no stream. */
    private fun reminderChannel(intent: Intent): PlayerChannel? {
        val url = intent.getStringExtra(ProgramReminderReceiver.EXTRA_STREAM_URL).orEmpty()
        if (url.isBlank()) return null
        // Only the name, programme title and URL come from the intent; the remaining constructor
        // arguments are fixed null, empty or zero values.
        return PlayerChannel(
            intent.getStringExtra(ProgramReminderReceiver.EXTRA_CHANNEL_NAME).orEmpty(),
            intent.getStringExtra(ProgramReminderReceiver.EXTRA_PROGRAMME_TITLE).orEmpty(),
            url, null, "", "", 0, emptyList()
        )
    }

    /**
     * Replaces the player's item with channels[newIndex] and starts it; newIndex must lie within
     * channels, or the lookup throws. A start position is passed only when it is positive, so the
     * -1 used by switches begins at the default position.
     */
    private fun play(newIndex: Int, startPositionMs: Long) {
        index = newIndex
        val ch = channels[index]
        channelName.text = ch.name
        programTitle.text = ch.program
        if (startPositionMs > 0) {
            player.setMediaItem(MediaItem.fromUri(ch.streamUrl), startPositionMs)
        } else {
            player.setMediaItem(MediaItem.fromUri(ch.streamUrl))
        }
        player.prepare()
        // Set on every switch, so a paused player starts playing when the channel changes.
        player.playWhenReady = true
    }

    /**
     * Moves step places through the list. A target outside the list does nothing; for example,
     * index 0 with step -1 stays put. It returns true in both cases, so the key press is consumed
     * and never reaches the default handling.
     */
    private fun switchBy(step: Int): Boolean {
        val target = index + step
        if (target !in channels.indices) return true
        // Progress is saved while index still points at the item being left.
        saveProgress()
        play(target, -1L)
        return true
    }

    /**
     * Down, next and channel-up move forward one entry; up, previous and channel-down move back
     * one. All other keys keep the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_CHANNEL_UP -> switchBy(1)
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_CHANNEL_DOWN -> switchBy(-1)
        else -> super.onKeyDown(keyCode, event)
    }

    /** Progress is kept only for items with a known length, where the detail pages read it. */
    private fun saveProgress() {
        val url = channels.getOrNull(index)?.streamUrl ?: return
        val duration = player.duration
        // ExoPlayer reports an unknown duration as a negative value, so this check also skips
        // items whose length is not known.
        if (duration <= 0) return
        // The key is the URL's hashCode as text, so the same URL always maps to the same key in
        // both preference files.
        val key = url.hashCode().toString()
        // At the end of an item the full duration is used, so a finished item always reaches the
        // watched threshold.
        val position = if (player.playbackState == Player.STATE_ENDED) duration else player.currentPosition
        // Example: for a 3 000 ms item the threshold is 2 850 ms. At 2 900 the item is flagged
        // watched and its resume point removed; at 1 000 the position 1 000 and the duration 3 000
        // are stored.
        if (position >= duration * WATCHED_FRACTION) {
            getSharedPreferences(WATCHED_PREF, MODE_PRIVATE).edit().putBoolean(key, true).apply()
            getSharedPreferences(RESUME_PREF, MODE_PRIVATE).edit().remove(key).apply()
        } else {
            getSharedPreferences(RESUME_PREF, MODE_PRIVATE).edit()
                .putLong(key, position)
                .putLong(key + "_duration", duration)
                .apply()
        }
    }

    /**
     * A user-initiated leave, such as Home, puts the player into picture-in-picture. From API 26
     * one remote action is attached, labelled from playWhenReady at the moment of entry.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated entries share one
            // PendingIntent. setPackage keeps the broadcast inside this app, where the unexported
            // receiver can get it.
            val toggle = PendingIntent.getBroadcast(
                this, 0, Intent(ACTION_TOGGLE_PLAYBACK).setPackage(packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val label = getString(if (player.playWhenReady) R.string.pause else R.string.play)
            val action = NewerApiCalls.newRemoteAction(
                Icon.createWithResource(this, R.drawable.ic_play), label, label, toggle
            )
            val params = NewerApiCalls.newPictureInPictureParamsBuilder()
                .setActions(listOf(action))
                .build()
            NewerApiCalls.enterPipModeWithParams(this, params)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NewerApiCalls.enterPipMode(this)
        }
    }

    override fun onPause() {
        // Entering picture-in-picture also pauses the activity, so progress is saved then too.
        super.onPause()
        saveProgress()
    }

    override fun onStop() {
        super.onStop()
        // In picture-in-picture the activity can be stopped while still shown, so playback
        // continues there. Otherwise it is paused but the player is kept.
        if (!isInPictureInPictureMode) player.playWhenReady = false
    }

    override fun onDestroy() {
        // The receiver is unregistered and the player released before super; the player must not
        // be used after release.
        unregisterReceiver(receiver)
        player.release()
        super.onDestroy()
    }
}
