/*
 * Tests connecting a source. It covers signing in with an account, the saved profile reconnecting
 * by itself on the next launch, and the status text for empty fields, a refused password and an
 * unreachable server. It also covers an M3U playlist with an XMLTV guide, and the XMLTV parser
 * called directly. Loading happens off the main thread, so tests poll the playlistStatus text or
 * the guide's item count until they reach the expected value.
 */
package com.pelnotra.iptv

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnotra.iptv.stubs.ProviderServer
import com.pelnotra.iptv.ui.main.EpgProgramme
import com.pelnotra.iptv.ui.main.FinalTVActivity
import com.pelnotra.iptv.ui.main.ProviderCatalogue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SignInTest {
    private val server = ProviderServer().start()

    @After
    fun stop() = server.stop()

    private fun status(a: FinalTVActivity) = a.findViewById<TextView>(R.id.playlistStatus).text.toString()

    private fun guideCount(a: FinalTVActivity) = a.findViewById<RecyclerView>(R.id.guideChannelList).adapter!!.itemCount

    @Test
    fun signingInLoadsTheCatalogueAndTheNextStartConnectsByItself() {
        val a = signIn(server).get()
        waitUntil { status(a).startsWith("Loaded") }
        assertEquals("Loaded 5 channels, 3 movies and 2 series", status(a))
        waitUntil { guideCount(a) == 5 }
        // The category list must reach 5 items before the test continues.
        waitUntil { a.findViewById<RecyclerView>(R.id.categoryList).adapter!!.itemCount == 2 + 3 }
        // The active profile's EPG address is saved as it is typed.
        a.findViewById<EditText>(R.id.extraEpgUrlInput).setText("http://127.0.0.1:9/extra.xml")
        // The saved profiles are checked right after setText, with no wait, so the save must
        // happen synchronously as the text changes.
        assertTrue(prefs().getString("playlist_profiles", "")!!.contains("http://127.0.0.1:9/extra.xml"))

        // A second activity shares the saved preferences and must load the guide and fill the host
        // field without any click.
        val next = Robolectric.buildActivity(FinalTVActivity::class.java).setup().get()
        waitUntil { guideCount(next) == 5 }
        assertEquals(server.baseUrl, next.findViewById<EditText>(R.id.hostInput).text.toString())
    }

    @Test
    fun emptyFieldsRefusedAccountAndUnreachableServerEachSayWhy() {
        val a = Robolectric.buildActivity(FinalTVActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.hostInput).setText(server.baseUrl)
        a.findViewById<View>(R.id.connectButton).performClick()
        // With a host but no user name or password, the status is set synchronously, with no wait
        // needed.
        assertEquals(a.getString(R.string.error_enter_credentials), status(a))

        val refused = signIn(server, pass = "wrong").get()
        waitUntil { status(refused) == refused.getString(R.string.settings_playlists_unavailable_message) }
        // A refused account leaves the guide empty.
        assertEquals(0, guideCount(refused))

        val offline = Robolectric.buildActivity(FinalTVActivity::class.java).setup().get()
        // The load is expected to fail against this address with the connection message, not the
        // refused-account one.
        offline.findViewById<EditText>(R.id.hostInput).setText("http://127.0.0.1:9")
        offline.findViewById<EditText>(R.id.userInput).setText("u")
        offline.findViewById<EditText>(R.id.passInput).setText("p")
        offline.findViewById<View>(R.id.connectButton).performClick()
        waitUntil { status(offline) == offline.getString(R.string.check_connection) }
    }

    @Test
    fun anM3uSourceListsThePlaylistChannelsByGroup() {
        val a = Robolectric.buildActivity(FinalTVActivity::class.java).setup().get()
        // No host is entered, so only the M3U and EPG fields describe this source.
        a.findViewById<EditText>(R.id.m3uUrlInput)
            .setText("${server.baseUrl}/get.php?username=${server.user}&password=${server.pass}&type=m3u_plus&output=ts")
        a.findViewById<EditText>(R.id.epgUrlInput).setText("${server.baseUrl}/xmltv.php?username=${server.user}&password=${server.pass}")
        a.findViewById<View>(R.id.connectButton).performClick()
        waitUntil { guideCount(a) == 5 }
        // A playlist source has no movies or series to count.
        assertEquals("Loaded 5 channels, 0 movies and 0 series", status(a))
        waitUntil { a.findViewById<RecyclerView>(R.id.categoryList).adapter!!.itemCount == 2 + 3 }
    }

    @Test
    fun xmltvTimesKeepTheirZoneAndAProgrammeMayCrossMidnight() {
        // Three programmes on one channel: one with a zone offset, one without, and one whose
        // start cannot be read.
        val xml = """<tv>
            <programme start="20261212233000 +0200" stop="20261213010000 +0200" channel="a"><title>Late Film</title><desc>d</desc></programme>
            <programme start="20261212200000" stop="20261212210000" channel="a"><title>Early</title></programme>
            <programme start="bad" stop="20261212210000" channel="a"><title>Broken</title></programme>
        </tv>"""
        val into = HashMap<String, MutableList<EpgProgramme>>()
        ProviderCatalogue.parseXmltv(xml.byteInputStream(), into)
        // Destructuring takes the first two parsed entries, in file order: the late film, then the
        // early one.
        val (late, early) = into.getValue("a")
        // 23:30 at +02:00 is 21:30 UTC; the programme ends after midnight local time, 90 minutes later.
        assertEquals(java.time.Instant.parse("2026-12-12T21:30:00Z").toEpochMilli(), late.startMs)
        assertEquals(90 * 60_000L, late.stopMs - late.startMs)
        assertEquals("Late Film", late.title)
        // Without an offset the time is read as UTC; an unreadable time drops the programme.
        assertEquals(java.time.Instant.parse("2026-12-12T20:00:00Z").toEpochMilli(), early.startMs)
        assertEquals(2, into.getValue("a").size)
    }
}
