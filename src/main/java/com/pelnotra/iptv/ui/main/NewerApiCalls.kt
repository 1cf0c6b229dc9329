/*
 * Wraps Android framework calls for flagged receiver registration, notification channels,
 * picture-in-picture and remote actions, and passes each call's arguments straight through. These
 * framework APIs exist only on newer Android releases, so a caller must reach them only on devices
 * that provide them.
 */
package com.pelnotra.iptv.ui.main

import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import com.pelnotra.iptv.ui.player.PlayerActivity

object NewerApiCalls {
    /**
     * Returns what registerReceiver returns: the matching sticky intent, or null. The flags carry
     * options such as RECEIVER_NOT_EXPORTED.
     */
    fun registerMainReceiver(
        finalTVActivity: FinalTVActivity,
        broadcastReceiver: BroadcastReceiver?,
        intentFilter: IntentFilter?,
        flags: Int,
    ): Intent? = finalTVActivity.registerReceiver(broadcastReceiver, intentFilter, flags)

    /**
     * Does the same pass-through as registerMainReceiver, but registers on the player activity.
     */
    fun registerPlayerReceiver(
        playerActivity: PlayerActivity,
        broadcastReceiver: BroadcastReceiver?,
        intentFilter: IntentFilter?,
        flags: Int,
    ): Intent? = playerActivity.registerReceiver(broadcastReceiver, intentFilter, flags)

    fun newNotificationChannel(
        channelId: String?,
        name: CharSequence?,
        importance: Int,
    ): NotificationChannel = NotificationChannel(channelId, name, importance)

    /**
     * Calls the parameterless form, which reports no result to the caller.
     */
    fun enterPipMode(activity: PlayerActivity) {
        activity.enterPictureInPictureMode()
    }

    /**
     * Returns whether the system accepted the request to enter picture-in-picture.
     */
    fun enterPipModeWithParams(activity: PlayerActivity, params: PictureInPictureParams?): Boolean =
        activity.enterPictureInPictureMode(params)

    fun newPictureInPictureParamsBuilder(): PictureInPictureParams.Builder = PictureInPictureParams.Builder()

    fun newRemoteAction(
        icon: Icon?,
        title: CharSequence?,
        contentDescription: CharSequence?,
        intent: PendingIntent?,
    ): RemoteAction = RemoteAction(icon, title, contentDescription, intent)
}
