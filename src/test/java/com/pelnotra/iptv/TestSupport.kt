package com.pelnotra.iptv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import com.pelnotra.iptv.stubs.ProviderServer
import com.pelnotra.iptv.ui.main.FinalTVActivity
import com.pelnotra.iptv.ui.main.ProgramTimelineView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Runs the main looper (and its delayed posts) until [done] holds, while background threads work. */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    // The deadline is in real time, not looper time.
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!done()) {
        if (System.nanoTime() > end) fail("condition not met within $timeoutMs ms")
        // Advancing the looper clock 50 ms runs delayed posts. The sleep gives background threads
        // real time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

fun idle(ms: Long = 700) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Mode 0 is MODE_PRIVATE. The default is the file the sign-in form uses.
 */
fun prefs(name: String = "xc_prefs") =
    RuntimeEnvironment.getApplication().getSharedPreferences(name, 0)

/** Starts the launcher and signs in through the source form, as a user would. */
fun signIn(server: ProviderServer, pass: String = server.pass): ActivityController<FinalTVActivity> {
    val controller = Robolectric.buildActivity(FinalTVActivity::class.java).setup()
    val a = controller.get()
    a.findViewById<EditText>(R.id.hostInput).setText(server.baseUrl)
    a.findViewById<EditText>(R.id.userInput).setText(server.user)
    a.findViewById<EditText>(R.id.passInput).setText(pass)
    // Returns before any network answer arrives, so callers must wait for results.
    a.findViewById<View>(R.id.connectButton).performClick()
    return controller
}

/** Long-presses the programme [steps] to the right of the current one in the guide row [row]. */
fun longPressProgramme(a: FinalTVActivity, steps: Int, row: Int = 0) {
    // The row must already be laid out, or the holder is null and this throws.
    val t = a.guideList.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<ProgramTimelineView>(R.id.programTimeline)
    t.requestFocus()
    repeat(steps) { t.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
    // The centre DOWN carries a repeat count of 1, as a held key sends, and is followed by the UP.
    t.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1))
    t.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
}

/** Picks [item] of the programme menu that the long press opened. */
fun chooseMenuItem(item: Int) {
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    idle()
}

fun guideLoaded(server: ProviderServer): FinalTVActivity {
    val a = signIn(server).get()
    // Five guide rows is what the tests' catalogue is expected to give.
    waitUntil { a.guideMetaAdapter.itemCount == 5 }
    idle()
    return a
}
