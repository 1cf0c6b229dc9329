/*
 * Runs PlayerActivity under Robolectric against a local ProviderServer. It checks playback of the
 * handed-over item, progress storage, channel switching, auto-next, reminder broadcasts,
 * picture-in-picture and the fallback player. start fills every pending field before building the
 * activity, because PlayerActivity reads them when it is created. The player is reached through
 * the PlayerView, and the stream playing is read from the current media item's URI.
 */
package com.pelnotra.iptv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.pelnotra.iptv.stubs.ProviderServer
import com.pelnotra.iptv.ui.main.PlayerChannel
import com.pelnotra.iptv.ui.main.ProgramReminderReceiver
import com.pelnotra.iptv.ui.player.CompatibilityPlayerActivity
import com.pelnotra.iptv.ui.player.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Each test instance starts its own server, and stop shuts it down after the test.
     */
    private val server = ProviderServer().start()

    @After
    fun stop() = server.stop()

    /**
     * Builds a URL of the form base/kind/user/pass/id.ext, as the server serves it.
     */
    private fun url(kind: String, id: Int, ext: String) = "${server.baseUrl}/$kind/${server.user}/${server.pass}/$id.$ext"
    private fun movie(id: Int) = url("movie", id, "mp4")
    private fun live(id: Int) = url("live", id, "ts")

    private fun start(urls: List<String>, index: Int = 0, resumeUrl: String = "", resumeMs: Long = -1L, autoNext: Boolean = false): ActivityController<PlayerActivity> {
        // Names and programmes are numbered by position, so Item 1 is the second entry.
        PlayerActivity.pendingChannels = urls.mapIndexed { i, u -> PlayerChannel("Item $i", "Programme $i", u, null, "", "", 0, emptyList()) }
        PlayerActivity.pendingIndex = index
        PlayerActivity.pendingStartStreamUrl = resumeUrl
        PlayerActivity.pendingStartPositionMs = resumeMs
        // All five fields are set on every call, because the companion keeps them between tests
        // and takePending clears only the auto-play flag.
        PlayerActivity.pendingAutoPlayNext = autoNext
        return Robolectric.buildActivity(PlayerActivity::class.java).setup()
    }

    private fun player(a: PlayerActivity) = a.findViewById<PlayerView>(R.id.player_view).player!!
    private fun playing(a: PlayerActivity) = player(a).currentMediaItem!!.localConfiguration!!.uri.toString()
    private fun text(a: PlayerActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun playsTheHandedItemFromTheStandInAndMarksItWatchedAtItsEnd() {
        // index = 1 starts at the second item.
        val c = start(listOf(movie(501), movie(502)), index = 1)
        val a = c.get()
        assertEquals("Item 1", text(a, R.id.playerChannelName))
        assertEquals("Programme 1", text(a, R.id.playerProgramTitle))
        assertEquals(movie(502), playing(a))
        waitUntil { player(a).playbackState == Player.STATE_ENDED }
        assertTrue("/movie/${server.user}/${server.pass}/502.mp4" in server.requests)
        // Pausing runs saveProgress. Since the item has ended, the full duration counts as the
        // position, which passes the 95% mark.
        c.pause()
        assertTrue(prefs("watched_prefs").getBoolean(movie(502).hashCode().toString(), false))
    }

    @Test
    fun progressIsSavedWhereTheDetailPagesReadIt() {
        val c = start(listOf(movie(501)))
        val p = player(c.get())
        // Paused so the position stays at the seek target until the save.
        p.playWhenReady = false
        waitUntil { p.duration > 0 }
        p.seekTo(1_000)
        // Lets the seek finish before pause saves the position.
        idle(100)
        c.pause()
        val key = movie(501).hashCode().toString()
        // 1 000 of a 3 000 ms item is below the 2 850 ms threshold, so a resume point is stored
        // and no watched flag.
        assertEquals(1_000L, prefs("resume_prefs").getLong(key, 0))
        assertEquals(3_000L, prefs("resume_prefs").getLong(key + "_duration", 0))
        assertFalse(prefs("watched_prefs").getBoolean(key, false))
    }

    @Test
    fun theResumePointAppliesOnlyToItsOwnStream() {
        // The 2 000 ms resume applies when resumeUrl matches the starting stream; a different URL
        // starts at 0.
        assertEquals(2_000L, player(start(listOf(movie(501)), resumeUrl = movie(501), resumeMs = 2_000).get()).currentPosition)
        assertEquals(0L, player(start(listOf(movie(501)), resumeUrl = movie(502), resumeMs = 2_000).get()).currentPosition)
    }

    @Test
    fun channelSwitchingStopsAtTheEndsOfTheList() {
        val a = start(listOf(live(101), live(102))).get()
        // Up at the first entry is ignored. Down then moves to entry 1, and next at the last entry
        // is ignored.
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(live(101), playing(a))
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        a.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        assertEquals(live(102), playing(a))
        assertEquals("Item 1", text(a, R.id.playerChannelName))
        a.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS))
        assertEquals(live(101), playing(a))
    }

    @Test
    fun theNextItemPlaysAtTheEndOnlyWithAutoPlayNext() {
        // With auto-next, the end of the first item starts the second.
        val on = start(listOf(movie(501), movie(502)), autoNext = true).get()
        waitUntil { playing(on) == movie(502) }
        // Without auto-next, the ended item stays loaded.
        val off = start(listOf(movie(501), movie(502))).get()
        waitUntil { player(off).playbackState == Player.STATE_ENDED }
        // Runs any pending work, so a switch that wrongly happened would show up before the
        // assertion.
        idle()
        assertEquals(movie(501), playing(off))
    }

    @Test
    fun reminderBroadcastsShowAndHideTheBannerAndAutoSwitchPlaysTheStream() {
        val a = start(listOf(live(101))).get()
        // setPackage is needed because the player's receiver is not exported.
        a.sendBroadcast(Intent(ProgramReminderReceiver.ACTION_SHOW_REMINDER_OVERLAY).setPackage(a.packageName)
            .putExtra(ProgramReminderReceiver.EXTRA_OVERLAY_TITLE, "Night Lights")
            .putExtra(ProgramReminderReceiver.EXTRA_OVERLAY_TEXT, "Starts in 1m 00s"))
        idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.playerReminderBanner).visibility)
        assertEquals("Night Lights", text(a, R.id.playerReminderTitle))
        a.sendBroadcast(Intent(ProgramReminderReceiver.ACTION_DISMISS_REMINDER_OVERLAY).setPackage(a.packageName))
        idle()
        assertEquals(View.GONE, a.findViewById<View>(R.id.playerReminderBanner).visibility)
        // Stream 104 is not in the one-entry list, so the list is replaced by the reminded channel
        // and its name comes from the extra.
        a.sendBroadcast(Intent(ProgramReminderReceiver.ACTION_AUTO_SWITCH).setPackage(a.packageName)
            .putExtra(ProgramReminderReceiver.EXTRA_STREAM_URL, live(104))
            .putExtra(ProgramReminderReceiver.EXTRA_CHANNEL_NAME, "Little Lanterns"))
        idle()
        assertEquals(live(104), playing(a))
        assertEquals("Little Lanterns", text(a, R.id.playerChannelName))
    }

    @Test
    fun leavingByHomeEntersPictureInPicture() {
        val c = start(listOf(live(101)))
        // userLeaving triggers onUserLeaveHint, which enters picture-in-picture.
        c.userLeaving()
        assertTrue(c.get().isInPictureInPictureMode)
    }

    @Test
    fun anUnplayableStreamFallsBackToTheCompatibilityPlayer() {
        // A path the server does not serve, so ExoPlayer reports an error and the player hands
        // over to the fallback.
        val bad = "${server.baseUrl}/live/nobody/wrong/1.ts"
        val a = start(listOf(bad)).get()
        waitUntil { a.isFinishing }
        val fallback = shadowOf(a).nextStartedActivity
        assertEquals(CompatibilityPlayerActivity::class.java.name, fallback.component!!.className)
        // The intent that was started is fed to the compatibility activity, which must show the
        // same URL and the channel name Item 0.
        val compat = Robolectric.buildActivity(CompatibilityPlayerActivity::class.java, fallback).setup().get()
        assertEquals(bad, shadowOf(compat.findViewById<VideoView>(R.id.compatVideoView)).videoURIString)
        assertTrue(compat.findViewById<TextView>(R.id.compatStatusText).text.contains("Item 0"))
        // Without a URL it closes at once.
        assertTrue(Robolectric.buildActivity(CompatibilityPlayerActivity::class.java).setup().get().isFinishing)
    }
}
