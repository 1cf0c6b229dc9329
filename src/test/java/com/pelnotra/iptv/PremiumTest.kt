/*
 * Checks the premium unlock flow using the purchasing service's test hooks. A purchase must be
 * granted before the account counts as paid and movie playback starts. The paid flag is recomputed
 * on each start from either of two stored keys. A manager that cannot be created reports one error
 * and does nothing. The service is reset after each test, so a grant does not carry over to the
 * next one.
 */
package com.pelnotra.iptv

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.amazon.device.iap.PurchasingService
import com.pelnotra.iptv.billing.PremiumAccessManager
import com.pelnotra.iptv.billing.PremiumAccessManagerFactory
import com.pelnotra.iptv.ui.main.ChannelData
import com.pelnotra.iptv.ui.main.FinalTVActivity
import com.pelnotra.iptv.ui.main.MovieDetailActivity
import com.pelnotra.iptv.ui.player.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    @After
    fun reset() = PurchasingService.resetForTest()

    private fun movieButton(): MovieDetailActivity {
        // Only whether PlayerActivity gets started is checked, so this URL is never fetched.
        MovieDetailActivity.pendingItem = ChannelData("The Quiet Harbour", "", "Drama", "http://127.0.0.1:9/movie/u/p/501.mp4")
        MovieDetailActivity.xcHost = ""
        return Robolectric.buildActivity(MovieDetailActivity::class.java).setup().get().also {
            // Play is clicked as soon as the detail page is set up; the caller inspects what it
            // started.
            it.findViewById<View>(R.id.btnPlay).performClick()
        }
    }

    @Test
    fun onlyAGrantedPurchaseUnlocksMoviePlayback() {
        val a = Robolectric.buildActivity(FinalTVActivity::class.java).setup().get()
        // Without a grant the purchase fails: a toast appears, the paid flag stays false and Play
        // starts nothing.
        a.findViewById<View>(R.id.activatePremiumButton).performClick()
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs().getBoolean("is_paid_annual_fee", false))
        assertNull(shadowOf(movieButton()).nextStartedActivity)

        // Grants the premium SKU taken from resources, so the next purchase attempt succeeds.
        PurchasingService.grantForTest(a.getString(R.string.amazon_iap_premium_sku))
        a.findViewById<View>(R.id.activatePremiumButton).performClick()
        assertTrue(prefs().getBoolean("is_paid_annual_fee", false))
        assertEquals(a.getString(R.string.account_status_premium), a.findViewById<TextView>(R.id.accountStatusLabel).text.toString())
        assertEquals(PlayerActivity::class.java.name, shadowOf(movieButton()).nextStartedActivity.component!!.className)
    }

    @Test
    fun theEntitlementIsRefreshedOnStartFromEitherKey() {
        // commit writes the key before the activity reads it at start.
        prefs().edit().putBoolean("premium_unlocked_amazon", true).commit()
        Robolectric.buildActivity(FinalTVActivity::class.java).setup()
        assertTrue(prefs().getBoolean("is_paid_annual_fee", false))

        // clear removes the previous key, so each key is tested on its own.
        prefs().edit().clear().putBoolean("amazon_iap_premium_unlocked", true).commit()
        Robolectric.buildActivity(FinalTVActivity::class.java).setup()
        assertTrue(prefs().getBoolean("is_paid_annual_fee", false))

        prefs().edit().clear().commit()
        Robolectric.buildActivity(FinalTVActivity::class.java).setup()
        // The default of true proves that the flag was actually written as false when neither key
        // is present.
        assertFalse(prefs().getBoolean("is_paid_annual_fee", true))
    }

    @Test
    fun aManagerThatCannotBeCreatedReportsAnErrorAndDoesNothing() {
        val errors = mutableListOf<String>()
        // Creating the manager with a bare AppCompatActivity fails; the factory returns NO_OP and
        // calls the error callback exactly once.
        val manager = PremiumAccessManagerFactory.createAmazonManager(AppCompatActivity(), "sku", {}, { errors += it })
        assertSame(PremiumAccessManager.NO_OP, manager)
        assertEquals(1, errors.size)
    }
}
