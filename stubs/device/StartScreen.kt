// The device stand-in behind the README's start command (mvn -B -q test -Dtest=StartScreen):
// Robolectric hosts the launcher activity against the provider stand-in, signs in with the
// catalogue's account as a user would, waits for the lists, prints the screen's visible texts and
// writes target/screen.png.
package com.pelnotra.iptv.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnotra.iptv.R
import com.pelnotra.iptv.ui.main.FinalTVActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class StartScreen {
    @Test
    fun start() {
        val server = ProviderServer().start()
        val activity = Robolectric.buildActivity(FinalTVActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.hostInput).setText(server.baseUrl)
        activity.findViewById<EditText>(R.id.userInput).setText(server.user)
        activity.findViewById<EditText>(R.id.passInput).setText(server.pass)
        activity.findViewById<View>(R.id.connectButton).performClick()
        val guide = activity.findViewById<RecyclerView>(R.id.guideChannelList)
        val end = System.currentTimeMillis() + 30_000
        while ((guide.adapter?.itemCount ?: 0) == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val root = activity.window.decorView
        println("== Visible texts ==")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screen written to ${png.absolutePath} (${root.width}x${root.height}) ==")
        server.stop()
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && !view.text.isNullOrBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
