package com.pelnotra.iptv

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnotra.iptv.stubs.ProviderServer
import com.pelnotra.iptv.ui.main.CategoryAdapter
import com.pelnotra.iptv.ui.main.ChannelData
import com.pelnotra.iptv.ui.main.EpisodeAdapter
import com.pelnotra.iptv.ui.main.FinalTVActivity
import com.pelnotra.iptv.ui.main.MovieDetailActivity
import com.pelnotra.iptv.ui.main.SeriesDetailActivity
import com.pelnotra.iptv.ui.main.VodGridAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * A landscape screen of 1280 by 720 dp, so the grid and its sidebar are laid out as they would be
 * on a television.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class VodTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own server on a free port;
     * stop closes it after the test.
     */
    private val server = ProviderServer().start()

    @After
    fun stop() = server.stop()

    /**
     * guideLoaded signs in and waits for the guide, and the section's grid is only read once the
     * adapter holds at least one item.
     */
    private fun section(nav: Int): FinalTVActivity {
        val a = guideLoaded(server)
        a.findViewById<View>(nav).performClick()
        waitUntil { grid(a).itemCount > 0 }
        idle()
        return a
    }

    private fun grid(a: FinalTVActivity) = a.findViewById<RecyclerView>(R.id.vodGrid).adapter as VodGridAdapter
    private fun names(a: FinalTVActivity) = grid(a).currentList.map { it.name }
    private fun card(a: FinalTVActivity, name: String): View {
        val list = a.findViewById<RecyclerView>(R.id.vodGrid)
        // The position comes from the adapter's current list; a name that is missing gives -1, and
        // a card that is not laid out gives a null holder, so the !! fails the test in both cases.
        return list.findViewHolderForAdapterPosition(names(a).indexOf(name))!!.itemView
    }

    @Test
    fun aMovieCardOpensItsPageWithTheProvidersInfoAndPlayIsRefusedWhileUnpaid() {
        val a = section(R.id.navMovies)
        card(a, "Atlas of Small Things").performClick()
        // nextStartedActivity returns the intent the click started and removes it from the
        // recorded queue.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, intent.component!!.className)
        // The page is built with the grid's own intent, so it loads the movie that the card
        // carries.
        val page = Robolectric.buildActivity(MovieDetailActivity::class.java, intent).setup().get()
        // The cast line appears only once the page has fetched the movie's info from the server.
        waitUntil { page.findViewById<View>(R.id.movieCast).visibility == View.VISIBLE }
        assertEquals("Cast: Iris Moon", page.findViewById<TextView>(R.id.movieCast).text.toString())
        page.findViewById<View>(R.id.btnPlay).performClick()
        // With the purchase unpaid, a click on Play shows the premium message and starts no
        // player.
        assertEquals(page.getString(R.string.premium_required_message), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(page).nextStartedActivity)
    }

    @Test
    fun aSeriesCardOpensItsPageWithSeasonsAndEpisodes() {
        val a = section(R.id.navShows)
        assertEquals("series://701", grid(a).currentList.first { it.name == "Fog Street" }.streamUrl)
        card(a, "Fog Street").performClick()
        val page = Robolectric.buildActivity(SeriesDetailActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val episodes = page.findViewById<RecyclerView>(R.id.episodeList)
        waitUntil { episodes.adapter != null }
        // Fog Street has two seasons, each giving one tab; the first season's two episodes fill
        // the list.
        assertEquals(2, page.findViewById<LinearLayout>(R.id.seasonTabsContainer).childCount)
        assertEquals(2, episodes.adapter!!.itemCount)
        idle()
        val first = episodes.findViewHolderForAdapterPosition(0)!!.itemView
        // Episode labels combine season, episode number and title, for example "S1E1: The Lamp".
        assertEquals("S1E1: The Lamp", first.findViewById<TextView>(R.id.episodeLabel).text.toString())
    }

    @Test
    fun theSavedLastSeasonIsChosenWhenThePageOpens() {
        // The saved season is keyed by the series' streamUrl and held as a string.
        prefs("series_last_season_prefs").edit().putString("series://701", "2").commit()
        // The page is started without an intent here, so the item and the account are set on its
        // static fields before it is created.
        SeriesDetailActivity.pendingItem = ChannelData("Fog Street", "", "Mystery", "series://701")
        SeriesDetailActivity.xcHost = server.baseUrl
        SeriesDetailActivity.xcUser = server.user
        SeriesDetailActivity.xcPass = server.pass
        val page = Robolectric.buildActivity(SeriesDetailActivity::class.java).setup().get()
        val episodes = page.findViewById<RecyclerView>(R.id.episodeList)
        waitUntil { episodes.adapter != null }
        // Season 2 is selected from the saved preference, and it has one episode.
        assertEquals(1, episodes.adapter!!.itemCount)
        idle()
        assertEquals("S2E1: The Return", episodes.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.episodeLabel).text.toString())
    }

    @Test
    fun searchAndEachSortOrder() {
        val a = section(R.id.navMovies)
        // The initial order is alphabetical.
        assertEquals(listOf("Atlas of Small Things", "Borrowed Bicycles", "The Quiet Harbour"), names(a))
        // Upper-case "HARBOUR" still matches "The Quiet Harbour", so the search ignores case.
        a.findViewById<EditText>(R.id.vodSearchInput).setText("HARBOUR")
        // The list updates after the text changes, so the looper is run before waiting for the
        // filtered result.
        idle(400)
        waitUntil { names(a) == listOf("The Quiet Harbour") }
        a.findViewById<EditText>(R.id.vodSearchInput).setText("")
        idle(400)
        val sort = a.findViewById<TextView>(R.id.vodSortIcon)
        sort.performClick()
        // The first click on the sort icon reverses the alphabetical order.
        waitUntil { names(a) == listOf("The Quiet Harbour", "Borrowed Bicycles", "Atlas of Small Things") }
        sort.performClick()
        // The second click gives a third order, with Borrowed Bicycles last.
        waitUntil { names(a) == listOf("Atlas of Small Things", "The Quiet Harbour", "Borrowed Bicycles") }
        val borrowed = grid(a).currentList.first { it.name == "Borrowed Bicycles" }.streamUrl
        // The stored history names Borrowed Bicycles by its streamUrl, so the next sort mode can
        // place it first.
        prefs().edit().putString("recent_history_v11", borrowed).commit()
        sort.performClick()
        waitUntil { names(a).first() == "Borrowed Bicycles" }
        // The third mode puts recently watched items first, and the icon's text shows that mode's
        // name.
        assertEquals(a.getString(R.string.recently_watched), sort.text.toString())
    }

    @Test
    fun myListIsSharedBetweenTheGridAndTheDetailPage() {
        val a = section(R.id.navMovies)
        // A long press adds the movie to My List, which shows the bookmark badge on its card.
        card(a, "Borrowed Bicycles").performLongClick()
        idle()
        assertEquals(View.VISIBLE, card(a, "Borrowed Bicycles").findViewById<View>(R.id.vodBookmarkBadge).visibility)
        card(a, "Borrowed Bicycles").performClick()
        val page = Robolectric.buildActivity(MovieDetailActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val button = page.findViewById<TextView>(R.id.btnMyList)
        // The detail page reads the same list, so it shows the movie as already added; the click
        // below removes it.
        assertEquals("✓ In My List", button.text.toString())
        button.performClick()
        // Reopening the section rebuilds the categories, which then include My List.
        a.findViewById<View>(R.id.navMovies).performClick()
        waitUntil { (a.categoryList.adapter as CategoryAdapter).currentList.any { it.name == a.getString(R.string.nav_my_list) } }
        idle()
        val myList = a.categoryList
        (0 until myList.childCount).map { myList.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.categoryName).text == a.getString(R.string.nav_my_list) }.performClick()
        // With its only movie removed, My List is empty and the empty state is shown.
        waitUntil { names(a).isEmpty() }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.vodEmptyState).visibility)
    }
}
