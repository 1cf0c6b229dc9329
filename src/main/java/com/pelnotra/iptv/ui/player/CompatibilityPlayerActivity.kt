/*
 * Plays a stream with the platform VideoView when another player is not used, taking the URL and
 * an optional channel name from intent extras. Prepare, buffering and error callbacks update a
 * status line and a progress spinner. On a playback error it tries to hand the URL to an external
 * app through a chooser, closing itself if that works; otherwise it reveals a button for a manual
 * retry. Lifecycle callbacks pause, stop or restart playback.
 */
package com.pelnotra.iptv.ui.player

import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.pelnotra.iptv.R

class CompatibilityPlayerActivity : AppCompatActivity() {

    private lateinit var videoView: VideoView
    private lateinit var compatStatus: TextView
    private lateinit var compatProgress: ProgressBar
    private lateinit var openExternalButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compatibility_player)

        videoView = findViewById(R.id.compatVideoView)
        compatStatus = findViewById(R.id.compatStatusText)
        compatProgress = findViewById(R.id.compatProgress)
        openExternalButton = findViewById(R.id.compatOpenExternalButton)

        // A missing extra becomes an empty string, so an absent URL falls into the blank check and
        // closes the activity at once.
        val streamUrl = intent.getStringExtra(EXTRA_STREAM_URL).orEmpty()
        val channelName = intent.getStringExtra(EXTRA_CHANNEL_NAME).orEmpty()
        if (streamUrl.isBlank()) {
            Toast.makeText(this, "Compatibility playback missing URL", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val contextLabel = if (channelName.isBlank()) {
            "Compatibility player"
        } else {
            "Compatibility player - $channelName"
        }
        // The status line stays on screen until the player reports a video size, then hides
        // shortly after.
        compatStatus.text = "$contextLabel\nTrying Android media decoder..."

        openExternalButton.setOnClickListener {
            if (!launchExternalPlayer(streamUrl)) {
                Toast.makeText(this, "No external player app found", Toast.LENGTH_LONG).show()
            }
        }

        videoView.setOnPreparedListener { player ->
            compatProgress.visibility = View.GONE
            compatStatus.text = "$contextLabel\nPlayback started"
            // Each size-change report posts another hide 1800 ms later; hiding an already hidden
            // view changes nothing.
            player.setOnVideoSizeChangedListener { _, _, _ ->
                compatStatus.postDelayed({
                    compatStatus.visibility = View.GONE
                }, 1800)
            }
        }

        videoView.setOnErrorListener { _: MediaPlayer, what: Int, extra: Int ->
            compatProgress.visibility = View.GONE
            compatStatus.visibility = View.VISIBLE
            compatStatus.text = "$contextLabel\nCompatibility playback failed (what=$what, extra=$extra)"
            if (!launchExternalPlayer(streamUrl)) {
                openExternalButton.visibility = View.VISIBLE
                Toast.makeText(this, "Compatibility playback failed", Toast.LENGTH_LONG).show()
            }
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            true
        }

        videoView.setOnInfoListener { _: MediaPlayer, what: Int, _: Int ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> compatProgress.visibility = View.VISIBLE
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> compatProgress.visibility = View.GONE
            }
            // false leaves the info event unconsumed; only the spinner is toggled here.
            false
        }

        videoView.keepScreenOn = true
        compatProgress.visibility = View.VISIBLE
        videoView.setVideoURI(Uri.parse(streamUrl))
        videoView.start()
    }

    override fun onPause() {
        super.onPause()
        // When the activity is finishing the player is released; otherwise it is only paused so
        // onResume can continue.
        if (isFinishing) {
            videoView.stopPlayback()
        } else {
            videoView.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!videoView.isPlaying) {
            videoView.start()
        }
    }

    /**
     * Returns true only when the chooser started, and in that case this activity finishes; false
     * means no activity could handle the launch.
     */
    private fun launchExternalPlayer(streamUrl: String): Boolean {
        val uri = Uri.parse(streamUrl)
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/*")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        return try {
            startActivity(Intent.createChooser(viewIntent, "Open stream with"))
            Toast.makeText(this, "Opening external player", Toast.LENGTH_SHORT).show()
            finish()
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    companion object {
        /**
         * Keys that callers put on the launch intent; the URL one is required.
         */
        const val EXTRA_STREAM_URL = "compat_stream_url"
        const val EXTRA_CHANNEL_NAME = "compat_channel_name"
    }
}
