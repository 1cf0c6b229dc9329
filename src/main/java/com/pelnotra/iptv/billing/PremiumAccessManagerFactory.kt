/*
 * Loads the Amazon purchase manager through reflection, so this code has no compile-time
 * dependency on that class. It returns NO_OP whenever the manager cannot be built.
 */
package com.pelnotra.iptv.billing

import androidx.appcompat.app.AppCompatActivity

object PremiumAccessManagerFactory {
    fun createAmazonManager(
        activity: AppCompatActivity,
        sku: String,
        onPremiumStateChanged: (Boolean) -> Unit,
        onError: (String) -> Unit
    ): PremiumAccessManager {
        return runCatching {
            val clazz = Class.forName("com.pelnotra.iptv.billing.AmazonIapManager")
            // If no four-parameter create method exists, NO_OP is returned silently, without
            // calling onError.
            val method = clazz.methods.firstOrNull {
                it.name == "create" && it.parameterTypes.size == 4
            }
                ?: return@runCatching PremiumAccessManager.NO_OP
            method.invoke(
                null,
                activity,
                sku,
                onPremiumStateChanged,
                onError
            ) as? PremiumAccessManager ?: PremiumAccessManager.NO_OP
        }.getOrElse {
            // Reached on any exception, such as a missing class or a failed invoke.
            onError("Amazon purchase service is unavailable on this build.")
            PremiumAccessManager.NO_OP
        }
    }
}
