/*
 * Tests search, which puts its results into the guide rows (a Channels header, the matching
 * channels, a Programmes header, then one row per matching programme) and into the VOD grid.
 * searching() opens search from a loaded guide and waits for the rows to empty. That way, any rows
 * seen later come from the typed query.
 */
package com.pelnotra.iptv

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.pelnotra.iptv.stubs.ProviderServer
import com.pelnotra.iptv.ui.main.FinalTVActivity
import com.pelnotra.iptv.ui.main.VodGridAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SearchTest {
    private val server = ProviderServer().start()

    @After
    fun stop() = server.stop()

    private fun searching(): FinalTVActivity {
        val a = guideLoaded(server)
        a.findViewById<View>(R.id.navSearch).performClick()
        // Waiting for the rows to clear keeps the guide's own channels from being mistaken for
        // results.
        waitUntil { rows(a).isEmpty() }
        return a
    }

    private fun type(a: FinalTVActivity, text: String) = a.findViewById<EditText>(R.id.searchInput).setText(text)
    private fun rows(a: FinalTVActivity) = a.guideMetaAdapter.currentList
    private fun vod(a: FinalTVActivity) = (a.findViewById<RecyclerView>(R.id.vodGrid).adapter as VodGridAdapter).currentList.map { it.name }

    @Test
    fun typingAQueryListsMatchingChannelsProgrammesMoviesAndSeries() {
        val a = searching()
        type(a, "harbour")
        // The progress bar shows as soon as text is typed, before the search finishes.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.searchProgressBar).visibility)
        idle()
        waitUntil { rows(a).isNotEmpty() }
        assertEquals(View.GONE, a.findViewById<View>(R.id.searchProgressBar).visibility)
        assertEquals(listOf("Channels", "Harbour News", "Programmes"), rows(a).take(3).map { it.name })
        val hits = rows(a).drop(3)
        // Each programme row carries the matched programme's title in currentProgram.
        assertTrue(hits.isNotEmpty() && hits.all { it.currentProgram == "Harbour Tonight" })
        waitUntil { vod(a) == listOf("The Quiet Harbour") }
    }

    @Test
    fun matchingIgnoresCaseAndProgrammesComeInStartOrder() {
        val a = searching()
        type(a, "FORECAST")
        idle()
        waitUntil { rows(a).isNotEmpty() }
        assertEquals("Programmes", rows(a).first().name)
        // When no channel matches, the Programmes header comes first. Each following row holds a
        // single slot, and the start times must already be in ascending order.
        val starts = rows(a).drop(1).map { it.slots.single().startTimeMs }
        assertTrue(starts.size > 2)
        assertEquals(starts.sorted(), starts)
    }

    @Test
    fun aShortQueryClearsAndANewerQueryReplacesTheOlder() {
        val a = searching()
        type(a, "goal")
        // The older query gets 100 ms to begin. The newer query's results must replace its
        // results, not add to them.
        idle(100)
        type(a, "lantern")
        idle()
        waitUntil { rows(a).isNotEmpty() }
        assertEquals("Little Lanterns", rows(a)[1].name)
        assertTrue(rows(a).none { it.name == "Goal Line" })
        // A single character is too short: the rows, the VOD results and the progress bar all
        // clear.
        type(a, "l")
        idle()
        waitUntil { rows(a).isEmpty() }
        waitUntil { vod(a).isEmpty() }
        assertEquals(View.GONE, a.findViewById<View>(R.id.searchProgressBar).visibility)
    }
}
