/*
 * Tests programme reminders: setting and removing them from the guide's long-press menu, the alarm
 * that drives ProgramReminderReceiver, the countdown overlay and notification, and the later
 * auto-switch that opens PlayerActivity on the reminded channel. Robolectric never delivers
 * alarms, so tests read the scheduled alarms from the shadow AlarmManager and hand each saved
 * intent to a new receiver themselves. The ExactAlarmsRefused shadow, declared after the class,
 * makes both exact-alarm calls throw SecurityException for the one test that uses it.
 */
package com.pelnotra.iptv

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.pelnotra.iptv.stubs.ProviderServer
import com.pelnotra.iptv.ui.main.FinalTVActivity
import com.pelnotra.iptv.ui.main.ProgramReminderReceiver
import com.pelnotra.iptv.ui.main.ReminderListAdapter
import com.pelnotra.iptv.ui.player.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class ReminderTest {
    private val server = ProviderServer().start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, not a stored value, so each read lists the alarms scheduled up to that
     * moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @After
    fun stop() = server.stop()

    private fun overlay(a: FinalTVActivity) = a.findViewById<View>(R.id.reminderOverlay)

    /**
     * Fires a reminder with no guide setup. The start is two minutes ahead, and the URL points at
     * the stub server's live stream for the given id.
     */
    private fun remind(key: String, channel: String, streamId: Int) = ProgramReminderReceiver().onReceive(app, Intent()
        .putExtra(ProgramReminderReceiver.EXTRA_REMINDER_KEY, key)
        .putExtra(ProgramReminderReceiver.EXTRA_CHANNEL_NAME, channel)
        .putExtra(ProgramReminderReceiver.EXTRA_STREAM_URL, "${server.baseUrl}/live/${server.user}/${server.pass}/$streamId.ts")
        .putExtra(ProgramReminderReceiver.EXTRA_START_TIME_MS, System.currentTimeMillis() + 120_000))

    @Test
    fun aReminderSetInTheGuideRemindsThenSwitchesThePlayerToItsChannel() {
        val a = guideLoaded(server)
        // Programme 1 has not started, and menu item 0 sets a reminder for it.
        longPressProgramme(a, 1)
        chooseMenuItem(0)
        assertEquals(a.getString(R.string.reminder_set_toast), ShadowToast.getTextOfLatestToast())
        // The guide slot's reminder flag is refreshed asynchronously.
        waitUntil { a.guideAdapter.currentList[0].slots.any { it.hasReminder } }

        // At this point the only alarm is the reminder itself. Delivering it shows the overlay and
        // schedules a further alarm.
        ProgramReminderReceiver().onReceive(app, shadowOf(alarms.single().operation).savedIntent)
        idle()
        assertEquals(View.VISIBLE, overlay(a).visibility)
        // More than one alarm can be listed now, so the switch alarm is picked by its action.
        val switch = alarms.map { shadowOf(it.operation).savedIntent }.single { it.action == ProgramReminderReceiver.ACTION_AUTO_SWITCH }
        ProgramReminderReceiver().onReceive(app, switch)
        idle()
        // The switch hides the overlay and queues PlayerActivity with the reminded channel as its
        // only pending channel.
        assertEquals(View.GONE, overlay(a).visibility)
        assertEquals(PlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals("${server.baseUrl}/live/${server.user}/${server.pass}/101.ts", PlayerActivity.pendingChannels.single().streamUrl)
        assertEquals("Harbour News", PlayerActivity.pendingChannels.single().name)
    }

    @Test
    fun aStartedProgrammeIsTooLateAndRemovingAReminderCancelsItsAlarm() {
        val a = guideLoaded(server)
        // Programme 0 has already started, so no reminder and no alarm are created.
        longPressProgramme(a, 0)
        chooseMenuItem(0)
        assertEquals(a.getString(R.string.reminder_too_late), ShadowToast.getTextOfLatestToast())
        assertTrue(alarms.isEmpty())
        longPressProgramme(a, 1)
        chooseMenuItem(0)
        assertEquals(1, alarms.size)
        // The next long press starts from the slot a rebound row selects.
        waitUntil { a.guideAdapter.currentList[0].slots.any { it.hasReminder } }
        idle()
        longPressProgramme(a, 1)
        chooseMenuItem(0)
        // The same menu item toggles: on a slot that already has a reminder, it removes the
        // reminder and cancels its alarm.
        assertEquals(a.getString(R.string.reminder_removed_toast), ShadowToast.getTextOfLatestToast())
        assertTrue(alarms.isEmpty())
        waitUntil { a.guideAdapter.currentList[0].slots.none { it.hasReminder } }
    }

    @Test
    fun theOverlayCountsDownToTheStart() {
        val a = guideLoaded(server)
        ProgramReminderReceiver().onReceive(app, Intent()
            .putExtra(ProgramReminderReceiver.EXTRA_REMINDER_KEY, "k")
            .putExtra(ProgramReminderReceiver.EXTRA_CHANNEL_NAME, "Goal Line")
            .putExtra(ProgramReminderReceiver.EXTRA_PROGRAMME_TITLE, "Match Day Live")
            .putExtra(ProgramReminderReceiver.EXTRA_START_TIME_MS, System.currentTimeMillis() + 129_999))
        // The overlay's title and text are read right after the broadcast is handled.
        idle(0)
        assertEquals("Match Day Live", a.findViewById<TextView>(R.id.reminderOverlayTitle).text.toString())
        // The receiver reads the clock a moment later: up to ten seconds may pass, the seconds stay two digits.
        val text = a.findViewById<TextView>(R.id.reminderOverlayText).text.toString()
        // The text is passed as the failure message, so a failed match prints what the overlay
        // actually showed.
        assertTrue(text, text.matches(Regex("Starts in 2m 0\\ds on Goal Line\\. Switching automatically\\.")))
        // The dismiss broadcast is limited to the app's own package and must reach the activity's
        // receiver to hide the overlay.
        app.sendBroadcast(Intent(ProgramReminderReceiver.ACTION_DISMISS_REMINDER_OVERLAY).setPackage(app.packageName))
        idle(0)
        assertEquals(View.GONE, overlay(a).visibility)
    }

    @Test
    fun aCountdownNotificationTappedLaterOpensItsOwnChannel() {
        // Two reminders for different channels are posted. The notification for the first must
        // still open its own channel after the second one posts.
        remind("a", "Goal Line", 103)
        remind("b", "Harbour News", 101)
        // Each notification is posted under the hash code of its reminder key, so the one for key
        // a is looked up by "a".hashCode().
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("a".hashCode())
        val tap = shadowOf(notification.contentIntent).savedIntent
        // The tap intent launches a real PlayerActivity, whose channel label must come from
        // reminder a, not the later b.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, tap).setup().get()
        assertEquals("Goal Line", player.findViewById<TextView>(R.id.playerChannelName).text.toString())
    }

    @Test
    @Config(shadows = [ExactAlarmsRefused::class])
    fun withoutExactAlarmsTheSwitchIsStillScheduled() {
        // Only the two exact-alarm calls are refused here, yet exactly one alarm with the switch
        // action must be listed. So the switch is registered through some other AlarmManager call.
        remind("a", "Goal Line", 103)
        assertEquals(ProgramReminderReceiver.ACTION_AUTO_SWITCH, shadowOf(alarms.single().operation).savedIntent.action)
    }

    @Test
    fun theRemindersListIsInStartOrderAndEndedOnesDropOut() {
        val a = guideLoaded(server)
        // Programme 2 is reminded before programme 1, so the reminders are set out of start order.
        longPressProgramme(a, 2)
        chooseMenuItem(0)
        waitUntil { a.guideAdapter.currentList[0].slots.any { it.hasReminder } }
        idle()
        longPressProgramme(a, 1)
        chooseMenuItem(0)
        val saved = prefs().getString("programme_reminders", "")!!
        // Puts an already-ended reminder (start 1, end 2) at the front of the saved array, then
        // reopens the lists so the saved data is read again.
        prefs().edit().putString("programme_reminders", saved.replaceFirst("[", "[{\"key\":\"old\",\"programmeTitle\":\"Gone\",\"startTimeMs\":1,\"endTimeMs\":2},")).commit()
        a.findViewById<View>(R.id.navRecordings).performClick()
        idle()
        val list = (a.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.remindersListView).adapter as ReminderListAdapter).currentList
        // Only the two future reminders remain, sorted by start time rather than by the order they
        // were set.
        assertEquals(2, list.size)
        assertTrue(list[0].startTimeMs < list[1].startTimeMs)
    }
}

/** The system refusing exact alarms, as it does for an app that may not schedule them. */
@Implements(AlarmManager::class)
class ExactAlarmsRefused : ShadowAlarmManager() {
    /**
     * Both exact-alarm methods are overridden. Every other AlarmManager call keeps
     * ShadowAlarmManager's usual behaviour, so alarms set through those calls still appear in
     * scheduledAlarms.
     */
    @Implementation
    override fun setExactAndAllowWhileIdle(type: Int, triggerAtTime: Long, operation: PendingIntent) {
        throw SecurityException()
    }

    @Implementation
    override fun setExact(type: Int, triggerAtTime: Long, operation: PendingIntent) {
        throw SecurityException()
    }
}
