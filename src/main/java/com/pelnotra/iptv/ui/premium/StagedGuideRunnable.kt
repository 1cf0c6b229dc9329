/*
 * Feeds the channel list to guideAdapter and guideMetaAdapter in growing chunks. Each run submits
 * the first nextCount channels. If channels remain, it raises nextCount by GUIDE_STAGE_CHUNK_COUNT
 * and reposts itself after GUIDE_STAGE_DELAY_MS. activity.guideStageRunnable holds the pending
 * instance and is nulled when staging ends.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.FinalTVActivity

import com.pelnotra.iptv.ui.main.GuideChannel
import kotlin.jvm.internal.Ref

internal class StagedGuideRunnable(
                private val activity: FinalTVActivity,
                private val gen: Int,
                private val nextCount: Ref.IntRef,
                private val channels: List<GuideChannel>
            ) : Runnable {
                override fun run() {
                    // A newer guideGeneration means a newer build replaced this one, so this stale
                    // list stops instead of overwriting it.
                    if (activity.isFinishing || activity.isDestroyed || gen != activity.guideGeneration) {
                        activity.guideStageRunnable = null
                        return
                    }
                    // Example: 250 channels with a chunk of 100 submit 100, 200, then 250 rows.
                    val count = nextCount.element.coerceAtMost(channels.size)
                    val subList = channels.take(count)
                    activity.guideAdapter.submitList(subList)
                    activity.guideMetaAdapter.submitList(subList)
                    if (count < channels.size) {
                        nextCount.element += activity.GUIDE_STAGE_CHUNK_COUNT
                        activity.guideStageRunnable = this
                        activity.guideStageHandler.postDelayed(this, activity.GUIDE_STAGE_DELAY_MS)
                    } else {
                        activity.guideStageRunnable = null
                    }
                }
            }
