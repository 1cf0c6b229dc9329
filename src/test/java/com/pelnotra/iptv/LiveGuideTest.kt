/*
 * Drives the guide screen of FinalTVActivity against a local ProviderServer and checks what it
 * shows and what it hands to PlayerActivity. Playback is observed through PlayerActivity's pending
 * fields and the activity Robolectric records as started next, so no player runs. The tests cover
 * the hand-over of the visible list, slot layout and flags from EPG times, category and favourite
 * filtering, catch-up playback, taps on a rebound row and the dropping of stale guide updates.
 */
package com.pelnotra.iptv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.pelnotra.iptv.stubs.ProviderServer
import com.pelnotra.iptv.ui.main.FinalTVActivity
import com.pelnotra.iptv.ui.main.GuideChannelAdapter
import com.pelnotra.iptv.ui.main.GuideStagedRunnable
import com.pelnotra.iptv.ui.main.ProgramTimelineView
import com.pelnotra.iptv.ui.player.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.jvm.internal.Ref

/**
 * The fixed landscape size gives the views a known layout size, which the tap position in the
 * rebound-row test depends on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class LiveGuideTest {
    /**
     * Started when the test instance is created, so each test gets its own server; stop closes it
     * after each test.
     */
    private val server = ProviderServer().start()

    @After
    fun stop() = server.stop()

    /**
     * Names shown in the channel column, read from the adapter's current list.
     */
    private fun names(a: FinalTVActivity) = a.guideMetaAdapter.currentList.map { it.name }

    /**
     * Finds, among the category rows currently laid out, the one whose label equals name, and
     * clicks it; first throws if no such row is on screen.
     */
    private fun clickCategory(a: FinalTVActivity, name: String) {
        val list = a.categoryList
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<android.widget.TextView>(R.id.categoryName).text == name }.performClick()
        idle()
    }

    @Test
    fun clickingAChannelPlaysTheVisibleChannelsFromThatOne() {
        val a = guideLoaded(server)
        // Clicking the second channel hands over the whole visible list with index 1, so the
        // player can switch up and down from there.
        a.guideChannelList.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(listOf("Harbour News", "Valley Weather", "Goal Line", "Little Lanterns", "Open Studio"), PlayerActivity.pendingChannels.map { it.name })
        assertEquals(1, PlayerActivity.pendingIndex)
        // Live URLs take the form base/live/user/pass/id.ts, which the server serves.
        assertEquals("${server.baseUrl}/live/${server.user}/${server.pass}/102.ts", PlayerActivity.pendingChannels[1].streamUrl)
    }

    @Test
    fun slotsAreLaidOutAndFlaggedFromTheEpgTimes() {
        // The clock is read before and after loading, to bound the moment the guide chose its
        // current programme.
        val before = System.currentTimeMillis()
        val a = guideLoaded(server)
        val now = System.currentTimeMillis()
        val (news, weather, _, _, studio) = a.guideAdapter.currentList
        val current = news.slots.single { it.isCurrent }
        // The guide was built between the two readings of the clock, so its current programme spans some moment of them.
        assertTrue(current.startTimeMs <= now && before < current.startTimeMs + (current.widthWeight * 1_800_000).toLong())
        // widthWeight counts half-hours, as the 1_800_000 ms per unit above shows, so 2 is an
        // hour-long programme.
        assertEquals(2f, news.slots.first { it.title == "Morning Desk" }.widthWeight)
        assertEquals(news.currentProgram, current.title)
        // Catch-up: ended programmes of an archive channel only, within its archive days.
        assertTrue(news.slots.any { it.isCatchup })
        // Every catch-up slot's end, start plus weight times 30 minutes, is no later than now.
        assertTrue(news.slots.filter { it.isCatchup }.all { it.startTimeMs + (it.widthWeight * 1_800_000).toLong() <= now })
        assertFalse(weather.slots.any { it.isCatchup })
        // A channel without EPG keeps one slot across the whole window.
        assertEquals(listOf("Open Studio"), studio.slots.map { it.title })
        // Channel numbers follow list order, starting at 1.
        assertEquals(listOf(1, 2, 3, 4, 5), a.guideAdapter.currentList.map { it.number })
    }

    @Test
    fun categoriesAndFavouritesFilterTheGuide() {
        val a = guideLoaded(server)
        // Sport leaves one channel and All channels restores all five; waitUntil is used because
        // the list updates after the click.
        clickCategory(a, "Sport")
        waitUntil { names(a) == listOf("Goal Line") }
        clickCategory(a, "All channels")
        waitUntil { names(a).size == 5 }
        idle()
        // Toggles the favourite on the first channel; the Favourites category must then show only
        // that channel.
        a.guideChannelList.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.channelFavorite).performClick()
        waitUntil { a.guideMetaAdapter.currentList[0].isFavorite }
        clickCategory(a, "Favourites")
        waitUntil { names(a) == listOf("Harbour News") }
    }

    @Test
    fun anEndedCatchupProgrammePlaysItsArchive() {
        val a = guideLoaded(server)
        val timeline = a.guideList.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ProgramTimelineView>(R.id.programTimeline)
        timeline.requestFocus()
        // Left moves the selection to an earlier programme. Pressing and releasing centre then
        // plays it, and for an ended programme on an archive channel that means its timeshift URL.
        timeline.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        timeline.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        timeline.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        // single() also checks that a catch-up play hands over exactly one item.
        val played = PlayerActivity.pendingChannels.single().streamUrl
        assertTrue(played, played.startsWith("${server.baseUrl}/timeshift/${server.user}/${server.pass}/"))
        assertTrue(played, played.endsWith("/101.ts"))
    }

    /**
     * Checks that tap hit-testing uses the slots from the latest bind, not those from an earlier
     * draw.
     */
    @Test
    fun aRowReboundWithoutProgrammesIgnoresATapWhereOneWas() {
        val a = guideLoaded(server)
        val holder = a.guideList.findViewHolderForAdapterPosition(0) as GuideChannelAdapter.TimelineViewHolder
        val t = holder.itemView.findViewById<ProgramTimelineView>(R.id.programTimeline)
        val draw = { t.draw(Canvas(Bitmap.createBitmap(t.width, t.height, Bitmap.Config.ARGB_8888))) }
        val ch = a.guideAdapter.currentList[0]
        val current = ch.slots.single { it.isCurrent }
        // The row spans 432 half-hours; this is the middle of the current programme.
        val x = (current.startTimeMs + current.widthWeight * 900_000 - ch.dayStartMs) / 1_800_000f * t.width / 432f
        val tap = {
            t.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, t.height / 2f, 0))
            t.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, t.height / 2f, 0))
        }
        // The row is drawn with its current data before each tap.
        draw()
        tap()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Rebinding with no slots and tapping the same x must start nothing.
        holder.bind(ch.copy(slots = emptyList()))
        draw()
        tap()
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun aStaleGuideGenerationIsDropped() {
        val a = guideLoaded(server)
        val shown = a.guideAdapter.currentList
        // A staged update one generation behind the activity's current generation must leave the
        // shown list unchanged, even though it carries a shorter list.
        GuideStagedRunnable(a, a.guideGeneration - 1, Ref.IntRef().apply { element = 1 }, shown.takeLast(1), 1, 0L).run()
        assertEquals(shown, a.guideAdapter.currentList)
    }
}
