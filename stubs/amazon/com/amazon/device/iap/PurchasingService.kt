// Stand-in for Amazon's purchase service: the served Appstore client library fails the JVM's
// verifier here, so this plain replacement answers every purchase as unpaid. Only a test's own
// grantForTest call lets a SKU be bought; nothing in the app calls it.
package com.amazon.device.iap

import android.content.Context

object PurchasingService {
    interface Listener {
        fun onPurchaseResponse(sku: String, purchased: Boolean)
        fun onPurchaseUpdatesResponse(ownedSkus: Set<String>)
    }

    private var listener: Listener? = null
    private val grantable = mutableSetOf<String>()
    private val owned = mutableSetOf<String>()

    fun registerListener(context: Context?, listener: Listener?) {
        this.listener = listener
    }

    fun purchase(sku: String) {
        val purchased = sku in grantable
        if (purchased) owned += sku
        // Answers at once inside the call, while Amazon's service answers later, asynchronously.
        listener?.onPurchaseResponse(sku, purchased)
    }

    fun getPurchaseUpdates() {
        listener?.onPurchaseUpdatesResponse(owned.toSet())
    }

    /** Test hook: the next purchase of [sku] succeeds. */
    fun grantForTest(sku: String) {
        grantable += sku
    }

    /** Test hook: forgets every grant and purchase. */
    fun resetForTest() {
        grantable.clear()
        owned.clear()
    }
}
