package com.pelnotra.iptv

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.pelnotra.iptv.stubs.ProviderServer
import com.pelnotra.iptv.ui.main.FinalTVActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Runs the main looper (and its delayed posts) until [done] holds, while background threads work. */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!done()) {
        if (System.nanoTime() > end) fail("condition not met within $timeoutMs ms")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

fun idle(ms: Long = 700) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun prefs(name: String = "xc_prefs") =
    RuntimeEnvironment.getApplication().getSharedPreferences(name, 0)

/** Starts the launcher and signs in through the source form, as a user would. */
fun signIn(server: ProviderServer, pass: String = server.pass): ActivityController<FinalTVActivity> {
    val controller = Robolectric.buildActivity(FinalTVActivity::class.java).setup()
    val a = controller.get()
    a.findViewById<EditText>(R.id.hostInput).setText(server.baseUrl)
    a.findViewById<EditText>(R.id.userInput).setText(server.user)
    a.findViewById<EditText>(R.id.passInput).setText(pass)
    a.findViewById<View>(R.id.connectButton).performClick()
    return controller
}
