/*
 * Smoke tests for the simpler activities: WorkingTVActivity with its own settings form,
 * LeanbackMenuActivity, and two MainActivity classes in different packages. views() walks the
 * whole view tree depth-first, each parent before its children. The helpers find widgets by type
 * or by visible text instead of by id.
 */
package com.pelnotra.iptv

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import com.pelnotra.iptv.stubs.ProviderServer
import com.pelnotra.iptv.ui.main.LeanbackMenuActivity
import com.pelnotra.iptv.ui.main.WorkingTVActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SmallScreensTest {
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * first fails the test if no TextView shows exactly this label.
     */
    private fun tap(root: View, label: String) = views(root).filterIsInstance<TextView>().first { it.text == label }.performClick()

    @Test
    fun theSampleScreenConnectsWithWhatWasTypedAndListsTheProvidersChannels() {
        // This class declares no shared server, so this test starts its own and stops it at the
        // end.
        val server = ProviderServer().start()
        val a = Robolectric.buildActivity(WorkingTVActivity::class.java).setup().get()
        val root = a.window.decorView
        // Before connecting, the screen shows a built-in channel that connecting must replace.
        assertTrue(texts(root).contains("BBC One"))
        tap(root, "Settings")
        // The first three EditTexts in tree order are taken as host, user and password.
        // Destructuring fails if there are fewer than three.
        val (host, user, pass) = views(root).filterIsInstance<EditText>()
        assertTrue(pass.transformationMethod is PasswordTransformationMethod)
        host.setText(server.baseUrl)
        user.setText(server.user)
        pass.setText("wrong")
        // The form must contain exactly one Button, otherwise single() fails.
        views(root).filterIsInstance<Button>().single().performClick()
        // A wrong password must produce the unavailable-playlists toast before the correct one is
        // tried.
        waitUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.settings_playlists_unavailable_message) }
        pass.setText(server.pass)
        views(root).filterIsInstance<Button>().single().performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Connected successfully!" }
        tap(root, "TV")
        assertTrue(texts(root).containsAll(listOf("Harbour News", "Goal Line", "Open Studio")))
        // After connecting, the built-in channel is gone from the TV list.
        assertTrue("BBC One" !in texts(root))
        server.stop()
    }

    @Test
    fun theLeanbackHostShowsTheMenuRowAndAClickSaysWhatWasChosen() {
        val a = Robolectric.buildActivity(LeanbackMenuActivity::class.java).setup().get()
        idle()
        val root = a.window.decorView
        assertTrue(texts(root).contains("Main Menu"))
        // The item is matched on how its text ends, so a label with a prefix still counts.
        val item = views(root).filterIsInstance<TextView>().first { it.text.toString().endsWith("Movies") }
        item.performClick()
        idle()
        assertEquals("Movies Selected", ShadowToast.getTextOfLatestToast())
        // The menu is expected to be laid out in a leanback VerticalGridView.
        assertTrue(views(root).any { it is VerticalGridView })
    }

    @Test
    fun theTwoSimpleMainActivitiesShowTheirText() {
        val hello = Robolectric.buildActivity(com.pelnotra.iptv.ui.MainActivity::class.java).setup().get()
        assertTrue(texts(hello.window.decorView).contains("Hello, World!"))
        val menu = Robolectric.buildActivity(com.pelnotra.iptv.ui.main.MainActivity::class.java).setup().get()
        // Both words must appear within a single text view.
        assertTrue(texts(menu.window.decorView).any { it.contains("Live TV") && it.contains("Settings") })
    }
}
