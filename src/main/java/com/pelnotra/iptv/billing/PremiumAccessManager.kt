/*
 * Defines the purchase and entitlement contract, and NO_OP is a shared implementation in which
 * every method does nothing.
 */
package com.pelnotra.iptv.billing

interface PremiumAccessManager {
    fun destroy()
    fun refreshEntitlement()
    fun startPurchaseFlow()

    companion object {
        val NO_OP = object : PremiumAccessManager {
            override fun destroy() = Unit
            override fun refreshEntitlement() = Unit
            override fun startPurchaseFlow() = Unit
        }
    }
}
