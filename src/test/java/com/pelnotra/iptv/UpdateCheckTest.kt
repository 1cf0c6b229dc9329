package com.pelnotra.iptv

import android.view.View
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.pelnotra.iptv.stubs.ProviderServer
import com.pelnotra.iptv.ui.main.APP_ACTION_UPDATE_INSTALL_EVENT
import com.pelnotra.iptv.ui.main.FinalTVActivity
import com.pelnotra.iptv.update.UpdateCheckScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startTheApplicationAfresh() {
        // WorkManager is a process-wide singleton that an earlier test's application may still hold.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            // Both are static fields, so set(null, null) clears them; the next
            // WorkManager.getInstance then builds a new instance instead of returning one bound to
            // an earlier test's application.
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // onCreate runs again after the reset so the application sets up the cleared WorkManager
        // itself; theApplicationSchedulesTheCheckAtStartUp depends on the unique work scheduled
        // here.
        app.onCreate()
    }

    private fun runCheck(server: ProviderServer): WorkInfo.State {
        // commit() writes synchronously, so the worker that is enqueued next already sees the
        // manifest URL.
        prefs().edit().putString(UpdateCheckScheduler.PREF_MANIFEST_URL, "${server.baseUrl}/update.json").commit()
        val request = OneTimeWorkRequest.Builder(UpdateCheckScheduler.UpdateCheckWorker::class.java).build()
        val work = WorkManager.getInstance(app)
        work.enqueue(request)
        // The worker runs on background threads, so waitUntil pumps the main looper while get()
        // blocks on WorkManager's future for the current state.
        waitUntil { work.getWorkInfoById(request.id).get().state.isFinished }
        idle()
        return work.getWorkInfoById(request.id).get().state
    }

    /**
     * Robolectric's shadow application records every broadcast the app sends; only those with the
     * update action are kept.
     */
    private fun updateEvents() = shadowOf(app).broadcastIntents.filter { it.action == APP_ACTION_UPDATE_INSTALL_EVENT }

    @Test
    fun aNewerVersionIsAnnouncedAndTheSameVersionIsNot() {
        val activity = Robolectric.buildActivity(FinalTVActivity::class.java).setup().get()
        val server = ProviderServer().start()
        assertEquals(WorkInfo.State.SUCCEEDED, runCheck(server))
        // The announcement can arrive after the work is reported finished, so the test waits for
        // it separately.
        waitUntil { updateEvents().isNotEmpty() }
        assertEquals("1.1", updateEvents().single().getStringExtra(FinalTVActivity.EXTRA_UPDATE_VERSION_NAME))
        val banner = activity.findViewById<TextView>(R.id.aboutUpdateBannerText)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(activity.getString(R.string.update_available_title, "1.1"), banner.text.toString())
        server.stop()

        val same = File.createTempFile("catalogue", ".json").apply {
            // Makes a temporary copy of the catalogue named by the "catalogue" system property,
            // with versionCode rewritten from 2 to 1.
            writeText(File(System.getProperty("catalogue")).readText().replace("\"versionCode\": 2", "\"versionCode\": 1"))
        }
        val current = ProviderServer(same).start()
        assertEquals(WorkInfo.State.SUCCEEDED, runCheck(current))
        // The count stays at 1: the first run's event is still recorded and the second run adds
        // none.
        assertEquals(1, updateEvents().size)
        current.stop()
    }

    @Test
    fun theApplicationSchedulesTheCheckAtStartUp() {
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UpdateCheckScheduler.WORK_NAME).get()
        assertEquals(1, infos.size)
        assertTrue(infos.single().tags.contains(UpdateCheckScheduler.UpdateCheckWorker::class.java.name))
    }
}
