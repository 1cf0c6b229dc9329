/*
 * Sets up process-wide state at app start: WorkManager is initialized explicitly with a default
 * configuration, then the update check is scheduled.
 */
package com.pelnotra.iptv

import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import androidx.work.WorkManager
import com.pelnotra.iptv.update.UpdateCheckScheduler
import com.pelnotra.iptv.util.DeviceUtils

class IptvApplication : MultiDexApplication() {
    /**
     * Evaluated once, on first read, then cached.
     */
    val isPhoneDevice: Boolean by lazy { DeviceUtils.isPhone(this) }

    override fun onCreate() {
        super.onCreate()
        // Initialization failures are ignored so startup continues.
        runCatching {
            WorkManager.initialize(this, Configuration.Builder().build())
        }
        UpdateCheckScheduler.schedule(this)
    }
}
