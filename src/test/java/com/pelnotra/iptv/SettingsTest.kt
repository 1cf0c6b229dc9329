/*
 * Tests the settings panel: saving a second playlist profile, loading and deleting profiles, the
 * subscription cards and their expiry text, and a channel order that the guide and later launches
 * keep. open() shows settings, clicks one of its buttons and returns the shared sidebarList, which
 * each button fills with different rows. twoProfiles() leaves the M3U profile active at position 1
 * and the signed-in account at position 0, and most profile tests rely on that layout.
 */
package com.pelnotra.iptv

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnotra.iptv.stubs.ProviderServer
import com.pelnotra.iptv.ui.main.FinalTVActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SettingsTest {
    private val server = ProviderServer().start()

    @After
    fun stop() = server.stop()

    private fun names(a: FinalTVActivity) = a.guideMetaAdapter.currentList.map { it.name }
    /**
     * Rows are read through view holders, so the position must already be laid out; a missing
     * holder fails on !!.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
    private fun open(a: FinalTVActivity, button: Int): RecyclerView {
        a.findViewById<View>(R.id.navSettings).performClick()
        a.findViewById<View>(button).performClick()
        idle()
        return a.findViewById(R.id.sidebarList)
    }

    /** Signs in with the account, then saves a second source (the provider's M3U playlist) as the active one. */
    private fun twoProfiles(): FinalTVActivity {
        val a = guideLoaded(server)
        a.findViewById<View>(R.id.navSettings).performClick()
        a.findViewById<EditText>(R.id.sourceNameInput).setText("Playlist file")
        // The host field is emptied so the form holds only the M3U address.
        a.findViewById<EditText>(R.id.hostInput).setText("")
        a.findViewById<EditText>(R.id.m3uUrlInput).setText("${server.baseUrl}/get.php?username=${server.user}&password=${server.pass}&type=m3u_plus")
        a.findViewById<View>(R.id.connectButton).performClick()
        // The M3U source reports 0 movies, which tells this load apart from the account's 3
        // movies.
        waitUntil { a.findViewById<TextView>(R.id.playlistStatus).text.startsWith("Loaded 5 channels, 0 movies") }
        return a
    }

    @Test
    fun savedPlaylistsLoadAndDeleteAndTheCardsShowTheExpiry() {
        val before = System.currentTimeMillis()
        val a = twoProfiles()
        val profiles = open(a, R.id.managePlaylistsButton)
        assertEquals(2, profiles.adapter!!.itemCount)
        // The check mark marks the active profile, which is the newly saved playlist at position
        // 1.
        assertTrue(row(profiles, 1).findViewById<TextView>(R.id.playlistProfileName).text.startsWith("✓ Playlist file"))
        row(profiles, 0).findViewById<View>(R.id.playlistProfileLoad).performClick()
        // Loading profile 0 switches back to the account, and its status counts movies and series
        // again.
        waitUntil { a.findViewById<TextView>(R.id.playlistStatus).text.toString() == "Loaded 5 channels, 3 movies and 2 series" }

        a.findViewById<View>(R.id.navSettings).performClick()
        idle()
        val cards = a.findViewById<RecyclerView>(R.id.subscriptionPlaylistCards)
        // The stand-in dates the expiry when it is asked, somewhere between the two readings of the clock.
        val expiry = listOf(before, System.currentTimeMillis()).map { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it + 200 * 86_400_000L)) }
        val shown = row(cards, 0).findViewById<TextView>(R.id.subCardExpiry).text.toString()
        assertTrue(shown, shown in expiry)
        assertEquals(View.VISIBLE, row(cards, 0).findViewById<View>(R.id.subCardActiveBadge).visibility)
        // A playlist card has no expiry and shows its source type instead.
        assertEquals("M3U playlist", row(cards, 1).findViewById<TextView>(R.id.subCardExpiry).text.toString())

        val again = open(a, R.id.managePlaylistsButton)
        row(again, 1).findViewById<View>(R.id.playlistProfileDelete).performClick()
        idle()
        // The sidebar list is looked up again after the deletion, and one profile should remain.
        assertEquals(1, a.findViewById<RecyclerView>(R.id.sidebarList).adapter!!.itemCount)
    }

    @Test
    fun deletingTheActivePlaylistLeavesNoneActiveAndOpensTheSourceForm() {
        val a = twoProfiles()
        val profiles = open(a, R.id.managePlaylistsButton)
        // Deletes the active profile at position 1.
        row(profiles, 1).findViewById<View>(R.id.playlistProfileDelete).performClick()
        idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.settingsPanel).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.sidebarOverlay).visibility)
        // No active profile id is left saved, so a fresh activity must also open on the source
        // form.
        assertTrue(prefs().getString("active_profile_id", null) == null)
        val restarted = Robolectric.buildActivity(FinalTVActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, restarted.findViewById<View>(R.id.settingsPanel).visibility)
    }

    @Test
    fun movingAChannelReordersTheGuide() {
        val a = guideLoaded(server)
        val order = open(a, R.id.reorderChannelsButton)
        // Moves the first channel down one place, and the reorder list numbers its rows from 1.
        row(order, 0).findViewById<View>(R.id.channelOrderDown).performClick()
        idle()
        assertEquals("1. Valley Weather", row(order, 0).findViewById<TextView>(R.id.channelOrderName).text.toString())
        a.findViewById<View>(R.id.navTv).performClick()
        waitUntil { names(a) == listOf("Valley Weather", "Harbour News", "Goal Line", "Little Lanterns", "Open Studio") }
        // The guide renumbers too, so the channel that moved up becomes number 1.
        assertEquals(1, a.guideMetaAdapter.currentList[0].number)
    }

    @Test
    fun theOrderIsKeptAcrossRestartsWithNewAndMissingChannelsAtTheEnd() {
        // The saved order lists stream ids. 999 matches no channel and is skipped. Channels left
        // out of the list follow the listed ones in the default order.
        prefs().edit().putString("channel_order", "104,999,103").commit()
        val a = guideLoaded(server)
        assertEquals(listOf("Little Lanterns", "Goal Line", "Harbour News", "Valley Weather", "Open Studio"), names(a))
    }
}
