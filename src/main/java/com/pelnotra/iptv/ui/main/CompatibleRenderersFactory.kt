/*
 * Extends Media3's DefaultRenderersFactory and overrides only audio sink creation, passing the
 * activity on as the context.
 */
package com.pelnotra.iptv.ui.main

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * Renderers factory whose audio sink uses the default audio capabilities instead of the device-reported ones.
 */
@UnstableApi
class CompatibleRenderersFactory(activity: FinalTVActivity) :
    DefaultRenderersFactory(activity) {
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): androidx.media3.exoplayer.audio.AudioSink {
        // The float-output and playback-params flags are forwarded unchanged, so this sink differs
        // from the default one only in where its audio capabilities come from.
        return DefaultAudioSink.Builder(context)
            .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
    }
}
