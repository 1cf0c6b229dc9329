/*
 * Decides whether the device is a TV or a phone, and supplies a display name and an identifier for
 * it. isTv runs cheap Build string checks first, then asks the package manager and the UI mode
 * service. isPhone is simply its negation, so every device counts as exactly one of the two.
 * getDeviceName prefers a name set by the user in system settings and otherwise builds one from
 * Build fields. Every function reads platform state on each call and keeps nothing between calls.
 */
package com.pelnotra.iptv.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings

object DeviceUtils {

    fun isPhone(context: Context): Boolean = !isTv(context)
    /**
     * Returns at the first check that matches. A device that passes none of the earlier tests is
     * treated as a TV only when it reports no touchscreen feature.
     */
    fun isTv(context: Context): Boolean {
        // Fire TV devices are recognised by manufacturer or model name
        val manufacturer = Build.MANUFACTURER?.lowercase() ?: ""
        if (manufacturer.contains("amazon") || manufacturer.contains("amzn")) {
            return true
        }

        val model = Build.MODEL?.lowercase() ?: ""
        // This is a substring match, so any model containing "aft" or "fire" anywhere counts, not
        // only models whose names start with them.
        if (model.contains("aft") || model.contains("fire")) {
            return true
        }

        val packageManager = context.packageManager
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager

        if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return true
        }

        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }

        return !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }
    
    private fun isAmazonFireTv(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()
        val model = Build.MODEL.lowercase()
        val product = Build.PRODUCT.lowercase()

        val firePatterns = listOf("aft", "amzn", "fire")
        
        return manufacturer.contains("amazon") || 
               manufacturer.contains("amzn") ||
               firePatterns.any { model.contains(it) } ||
               firePatterns.any { product.contains(it) }
    }

    fun getDeviceName(context: Context): String {
        val customDeviceName = readCustomDeviceName(context)
        if (!customDeviceName.isNullOrBlank()) {
            return customDeviceName
        }

        var model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        
        // The prefix test is case-sensitive. Manufacturer "Google" with model "Pixel 7" gives
        // "Google Pixel 7", which replaceFirstChar then leaves unchanged.
        if (!model.startsWith(manufacturer)) {
            model = "$manufacturer $model"
        }
        
        return model.replaceFirstChar { it.uppercase() }
    }

    private fun readCustomDeviceName(context: Context): String? {
        val resolver = context.contentResolver
        // Tries device_name and then bluetooth_name, each in Global, Secure, System order. A read
        // that throws is dropped. The first trimmed value that is non-blank and not "unknown"
        // wins; if none qualifies, the result is null.
        return listOf(
            runCatching { Settings.Global.getString(resolver, "device_name") },
            runCatching { Settings.Secure.getString(resolver, "device_name") },
            runCatching { Settings.System.getString(resolver, "device_name") },
            runCatching { Settings.Global.getString(resolver, "bluetooth_name") },
            runCatching { Settings.Secure.getString(resolver, "bluetooth_name") },
            runCatching { Settings.System.getString(resolver, "bluetooth_name") }
        )
            .mapNotNull { it.getOrNull() }
            .map(String::trim)
            .firstOrNull { it.isNotBlank() && !it.equals("unknown", ignoreCase = true) }
    }

    fun getDeviceId(context: Context): String {
        // Falls back to "unknown_device" when no ANDROID_ID is returned.
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown_device"
    }
}
