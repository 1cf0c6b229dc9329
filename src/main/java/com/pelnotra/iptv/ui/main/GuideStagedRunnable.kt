/*
 * Each run submits the first nextCount channels to both guide adapters, then reposts itself after
 * stageDelayMs with nextCount grown by stageChunkCount while rows remain.
 */
package com.pelnotra.iptv.ui.main

import kotlin.jvm.internal.Ref

// Submits the guide channels in growing chunks until the whole list is shown.
internal class GuideStagedRunnable(
    private val activity: FinalTVActivity,
    private val gen: Int,
    private val nextCount: Ref.IntRef,
    private val channels: List<GuideChannel>,
    private val stageChunkCount: Int,
    private val stageDelayMs: Long
) : Runnable {
    override fun run() {
        // A closing activity or a newer guideGeneration ends the chain without submitting.
        if (activity.isFinishing || activity.isDestroyed || gen != activity.guideGeneration) {
            activity.guideStageRunnable = null
            return
        }
        // With 25 channels, nextCount 10 and a chunk of 10, the runs submit 10, 20, then 25 rows.
        val count = minOf(nextCount.element, channels.size)
        val subset = channels.take(count)
        activity.guideAdapter.submitList(subset)
        activity.guideMetaAdapter.submitList(subset)
        if (count < channels.size) {
            nextCount.element += stageChunkCount
            activity.guideStageRunnable = this
            activity.guideStageHandler.postDelayed(this, stageDelayMs)
        } else {
            activity.guideStageRunnable = null
        }
    }
}
