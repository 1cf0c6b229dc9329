/*
 * Robolectric smoke tests. They check that the application class in use is IptvApplication, that
 * the launcher activity builds its main views after a full start, and that selected R constants
 * resolve to the expected names in the packaged resources.
 */
package com.pelnotra.iptv

import android.view.View
import com.pelnotra.iptv.ui.main.FinalTVActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationAndLauncherStartWithTheirLayout() {
        assertTrue(RuntimeEnvironment.getApplication() is IptvApplication)
        // setup() drives the activity through create, start and resume, so the views below must
        // exist after a complete start.
        val activity = Robolectric.buildActivity(FinalTVActivity::class.java).setup().get()
        for (id in listOf(R.id.navTv, R.id.categoryList, R.id.guideChannelList, R.id.guideList, R.id.vodGrid, R.id.connectButton)) {
            assertNotNull(activity.findViewById<View>(id))
        }
        // With no saved playlist the source form opens.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.settingsPanel).visibility)
    }

    @Test
    fun committedIdsResolveToTheirNamesInThePackagedResources() {
        val res = RuntimeEnvironment.getApplication().resources
        // Each R field used in code must resolve to the resource entry of the same name.
        assertEquals("activity_final_tv", res.getResourceEntryName(R.layout.activity_final_tv))
        // Pins the layout's generated id to a fixed value, so a resource change that shifts this
        // id fails the test.
        assertEquals(0x7f0e001d, R.layout.activity_final_tv)
        assertEquals("guideChannelList", res.getResourceEntryName(R.id.guideChannelList))
        assertEquals("brand_accent", res.getResourceEntryName(R.color.brand_accent))
        assertEquals("premium_required_message", res.getResourceEntryName(R.string.premium_required_message))
        assertEquals("ic_bookmark", res.getResourceEntryName(R.drawable.ic_bookmark))
        assertEquals("guide_row_height", res.getResourceEntryName(R.dimen.guide_row_height))
    }
}
