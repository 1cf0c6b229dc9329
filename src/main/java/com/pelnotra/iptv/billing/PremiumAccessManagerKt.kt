/*
 * Holds two preference key names for the Amazon premium unlock flag.
 */
@file:JvmName("PremiumAccessManagerKt")

package com.pelnotra.iptv.billing

internal const val PREF_AMAZON_IAP_UNLOCKED = "amazon_iap_premium_unlocked"
internal const val PREF_AMAZON_IAP_UNLOCKED_LEGACY = "premium_unlocked_amazon"
