/*
 * Tests recording from the guide's long-press menu, through the RecordingManager entry list, to
 * RecordingService copying the stub provider's stream into a file. Each test gets its own
 * ProviderServer, started when the class is instantiated and stopped in @After. The @Before hook
 * clears the manager's and service's static flags and the shared list, so entries from one test
 * cannot reach the next. Robolectric does not run a started service by itself. A test therefore
 * takes the intent the app queued through shadowOf(app).nextStartedService, runs it with
 * runService, and polls with waitUntil until the background copy finishes.
 */
package com.pelnotra.iptv

import android.app.AlarmManager
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelnotra.iptv.stubs.ProviderServer
import com.pelnotra.iptv.ui.main.FinalTVActivity
import com.pelnotra.iptv.ui.main.RecordingEntry
import com.pelnotra.iptv.ui.main.RecordingManager
import com.pelnotra.iptv.ui.main.RecordingReceiver
import com.pelnotra.iptv.ui.main.RecordingService
import com.pelnotra.iptv.ui.player.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class RecordingTest {
    /**
     * JUnit builds a new instance of the class for every test method, so every test starts its own
     * server.
     */
    private val server = ProviderServer().start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the byte length of a fully copied stream: 20 * 8000 + 44 = 160044. The first test
     * expects exactly this length, and the early-stop test expects a non-empty file shorter than
     * this.
     */
    private val fullWav = 20 * 8000 + 44L

    @Before
    fun freshProcess() {
        // RecordingManager and RecordingService keep process-wide state; each test starts as a new process.
        RecordingManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        // setBoolean is called with a null receiver, so both fields must be static. If either is
        // renamed, getDeclaredField throws NoSuchFieldException and every test in the class fails
        // here.
        RecordingService::class.java.getDeclaredField("running").apply { isAccessible = true }.setBoolean(null, false)
        // The list must also be emptied, because resetting the flags alone leaves the previous
        // test's entries in place. entry() needs exactly one entry.
        RecordingManager.recordingsList.clear()
    }

    @After
    fun stop() = server.stop()

    /**
     * single() fails on zero or several entries, so each call also checks that exactly one
     * recording exists.
     */
    private fun entry() = RecordingManager.recordingsList.single()

    /**
     * Creates the service and calls onStartCommand with flags 0 and startId 1. It returns the live
     * instance so a test can send it later commands.
     */
    private fun runService(intent: Intent) =
        Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1).get()

    @Test
    fun recordingTheCurrentProgrammeCopiesTheStreamThroughTheService() {
        val a = guideLoaded(server)
        // Programme 0 is expected to be airing now, so menu item 1 starts recording at once
        // instead of scheduling.
        longPressProgramme(a, 0)
        chooseMenuItem(1)
        assertEquals("RECORDING", entry().status)
        // The manager only queues a start intent. No bytes are copied until runService executes
        // that intent.
        val start = shadowOf(app).nextStartedService
        assertEquals(RecordingService.ACTION_START_RECORDING, start.action)
        runService(start)
        assertTrue(RecordingService.isRunning())
        // The copy runs off the test thread, so the test polls until the entry's status becomes
        // COMPLETED.
        waitUntil { entry().status == "COMPLETED" }
        assertEquals(fullWav, File(entry().localFilePath!!).length())
        // The file takes its name from the entry id plus .ts, inside the folder the manager
        // reports.
        assertEquals(File(RecordingManager.getRecordingFolderPath(app), "${entry().id}.ts").path, entry().localFilePath)
    }

    @Test
    fun atMostTwoRecordingsRunAtOnce() {
        val a = guideLoaded(server)
        // These two instant recordings fill the limit. Their services are never run, so both stay
        // counted as active even though their URLs do not need to answer.
        repeat(2) { RecordingManager.startInstantRecording(app, "Goal Line", "http://x/$it", "Match Day Live") }
        longPressProgramme(a, 0)
        chooseMenuItem(1)
        // The third request, made from the guide, is refused with a toast and adds no entry.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Maximum of 2 concurrent recordings"))
        assertEquals(2, RecordingManager.recordingsList.size)
    }

    @Test
    fun aFutureProgrammeIsScheduledAndItsAlarmStartsTheService() {
        val a = guideLoaded(server)
        // Programme 1 has not started yet, so the same menu item schedules a recording instead of
        // starting one.
        longPressProgramme(a, 1)
        chooseMenuItem(1)
        assertEquals("SCHEDULED", entry().status)
        // Scheduling also flags the guide slot, and that flag is updated asynchronously.
        waitUntil { a.guideAdapter.currentList[0].slots.any { it.hasScheduledRecording } }
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(entry().startTimeMs, alarm.triggerAtTime)
        // The alarm is fired by hand: the PendingIntent's saved intent goes straight to a new
        // receiver. The receiver must then queue a service start that carries the entry's id.
        RecordingReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val start = shadowOf(app).nextStartedService
        assertEquals(RecordingService.ACTION_START_RECORDING, start.action)
        assertEquals(entry().id, start.getStringExtra(RecordingReceiver.EXTRA_RECORDING_ID))
    }

    @Test
    fun stoppingEarlyKeepsWhatWasWritten() {
        // The recording is started directly against the stub server's stream with a 60-second
        // duration, so it can be stopped before the whole stream is copied.
        val e = RecordingManager.startInstantRecording(app, "Harbour News", "${server.baseUrl}/live/${server.user}/${server.pass}/101.ts", "Morning Desk", 60_000)
        val service = runService(shadowOf(app).nextStartedService)
        val file = File(RecordingManager.getRecordingFolderPath(app), "${e.id}.ts")
        // Waiting for the first bytes makes sure the stop arrives mid-copy, not before anything is
        // written.
        waitUntil { file.length() > 0 }
        // The stop goes to the same service instance with startId 2 and names the entry by its id.
        service.onStartCommand(Intent(app, RecordingService::class.java).setAction(RecordingService.ACTION_STOP_RECORDING)
            .putExtra(RecordingReceiver.EXTRA_RECORDING_ID, e.id), 0, 2)
        waitUntil { e.status == "COMPLETED" }
        // A non-empty file shorter than 160044 bytes shows that the data written before the stop
        // is kept.
        assertTrue(file.length() in 1 until fullWav)
    }

    @Test
    fun theRecordingsListCancelsDeletesAndCleansUp() {
        val a = guideLoaded(server)
        // This entry starts an hour from now, so it is scheduled and registers an alarm that
        // cancelling it must remove.
        val scheduled = RecordingManager.addScheduledRecording(app, "Goal Line", "http://x/1", "Later", System.currentTimeMillis() + 3_600_000, 60_000)
        val folder = File(RecordingManager.getRecordingFolderPath(app)).apply { mkdirs() }
        val failed = RecordingEntry("rec_failed", "Goal Line", "http://x/2", "Broken", 1_000, 60_000, "FAILED")
        val done = RecordingEntry("rec_done", "Harbour News", "http://x/3", "Morning Desk", 2_000, 60_000, "COMPLETED", File(folder, "rec_done.ts").path)
        // These entries are added straight to the list with matching files on disk. Only rec_done
        // records its file path.
        RecordingManager.recordingsList += listOf(failed, done)
        File(folder, "rec_failed.ts").writeText("x")
        File(folder, "rec_done.ts").writeText("x")
        // This .ts file has no entry, and opening the recordings screen is expected to delete it.
        val orphan = File(folder, "stray.ts").apply { writeText("x") }

        a.findViewById<View>(R.id.navRecordings).performClick()
        idle()
        assertFalse(orphan.exists())
        val list = a.findViewById<RecyclerView>(R.id.recordingsList)
        fun click(id: String) {
            // The screen lists entries in start order, so the position is found by sorting the
            // same way. It is recomputed on every click, because a deletion shifts the later rows.
            // At first rec_failed (1000) is 0, rec_done (2000) is 1 and the scheduled entry is 2;
            // after rec_failed goes, the scheduled entry is 1.
            val position = RecordingManager.recordingsList.sortedBy { it.startTimeMs }.indexOfFirst { it.id == id }
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            idle()
        }
        // A completed entry opens the player on its local file.
        click("rec_done")
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(PlayerActivity.pendingChannels.single().streamUrl.endsWith("/rec_done.ts"))
        // A failed entry is removed together with its file.
        click("rec_failed")
        assertFalse(File(folder, "rec_failed.ts").exists())
        // A scheduled entry is cancelled and its alarm goes with it, leaving only the completed
        // entry.
        click(scheduled.id)
        assertEquals(listOf("rec_done"), RecordingManager.recordingsList.map { it.id })
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }

    @Test
    fun aRecordingLeftRunningByAnEndedProcessIsMarkedInterrupted() {
        // This saved list stands for a process that ended mid-recording: status RECORDING with an
        // empty file path.
        prefs("recordings_prefs").edit().putString("recordings_list",
            """[{"id":"rec_1","channelName":"Goal Line","streamUrl":"http://x/1","programmeTitle":"Match","startTimeMs":1,"durationMs":2,"status":"RECORDING","localFilePath":""}]""").commit()
        // Because of the @Before reset this is the first init, so a RECORDING status found on disk
        // cannot belong to this process. It becomes INTERRUPTED and does not count as active.
        RecordingManager.init(app)
        assertEquals("INTERRUPTED", entry().status)
        assertEquals(0, RecordingManager.getActiveRecordingCount())
    }
}
