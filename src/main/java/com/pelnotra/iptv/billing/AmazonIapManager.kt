/*
 * Keeps a premium flag in step with Amazon's purchasing service. create builds the manager and
 * registers it as the service listener, so purchase replies reach onPurchaseResponse and owned-SKU
 * lists reach onPurchaseUpdatesResponse, and both end in unlock. refreshEntitlement reports the
 * stored flag first and then asks for updates. destroy detaches the listener and clears both
 * callbacks, so later replies call nothing.
 */
package com.pelnotra.iptv.billing

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.amazon.device.iap.PurchasingService

/**
 * Premium through Amazon's purchase service. The unlocked state is kept in xc_prefs under both
 * keys, and either one counts.
 */
class AmazonIapManager private constructor(
    activity: AppCompatActivity,
    private val sku: String,
    private var onPremiumStateChanged: ((Boolean) -> Unit)?,
    private var onError: ((String) -> Unit)?
) : PremiumAccessManager, PurchasingService.Listener {

    private val prefs = activity.getSharedPreferences("xc_prefs", Context.MODE_PRIVATE)

    companion object {
        @JvmStatic
        fun create(
            activity: AppCompatActivity,
            sku: String,
            onPremiumStateChanged: (Boolean) -> Unit,
            onError: (String) -> Unit
        ): PremiumAccessManager = AmazonIapManager(activity, sku, onPremiumStateChanged, onError).also {
            PurchasingService.registerListener(activity.applicationContext, it)
        }
    }

    /**
     * Either key set to true counts; unlock writes only the newer key, so an old legacy flag is
     * still honoured but never rewritten.
     */
    private fun isUnlocked() =
        prefs.getBoolean(PREF_AMAZON_IAP_UNLOCKED, false) || prefs.getBoolean(PREF_AMAZON_IAP_UNLOCKED_LEGACY, false)

    private fun unlock() {
        prefs.edit().putBoolean(PREF_AMAZON_IAP_UNLOCKED, true).apply()
        onPremiumStateChanged?.invoke(true)
    }

    override fun refreshEntitlement() {
        onPremiumStateChanged?.invoke(isUnlocked())
        PurchasingService.getPurchaseUpdates()
    }

    override fun startPurchaseFlow() {
        PurchasingService.purchase(sku)
    }

    override fun destroy() {
        PurchasingService.registerListener(null, null)
        onPremiumStateChanged = null
        onError = null
    }

    override fun onPurchaseResponse(sku: String, purchased: Boolean) {
        // A reply for another SKU is ignored, and a failed purchase only reports an error and
        // leaves the stored flag unchanged.
        if (sku != this.sku) return
        if (purchased) unlock() else onError?.invoke("The purchase was not completed.")
    }

    override fun onPurchaseUpdatesResponse(ownedSkus: Set<String>) {
        // Can only turn premium on; an unlock already stored is skipped so the callback does not
        // fire a second time.
        if (sku in ownedSkus && !isUnlocked()) unlock()
    }
}
