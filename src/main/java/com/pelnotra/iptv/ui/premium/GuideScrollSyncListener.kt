/*
 * Keeps guideChannelList scrolled in step with guideList. On each scroll it copies guideList's
 * first visible position and that row's pixel top offset onto guideChannelList. The two shared
 * BooleanRef flags stop the lists from echoing scrolls back and forth: this side raises
 * syncingFromTimeline while it syncs, and it skips work while syncingFromMeta or the activity's
 * syncingScrollPosition is set.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.FinalTVActivity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class GuideScrollSyncListener(
            private val syncingFromMeta: kotlin.jvm.internal.Ref.BooleanRef,
            private val activity: FinalTVActivity,
            private val syncingFromTimeline: kotlin.jvm.internal.Ref.BooleanRef
        ) : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Bails out when the other list or a programmatic position sync is driving the
                // scroll, so this listener does not start a feedback loop.
                if (syncingFromMeta.element || activity.syncingScrollPosition) return
                syncingFromTimeline.element = true
                val lm = activity.guideList.layoutManager as? LinearLayoutManager
                if (lm != null) {
                    val firstVisible = lm.findFirstVisibleItemPosition()
                    val firstView = lm.findViewByPosition(firstVisible)
                    // If the first visible row has no view, the offset falls back to 0 and aligns
                    // to that row's top edge.
                    val topOffset = firstView?.top ?: 0
                    (activity.guideChannelList.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(firstVisible, topOffset)
                    val lastCompletelyVisible = lm.findLastCompletelyVisibleItemPosition()
                    val itemCount = activity.guideAdapter.itemCount
                    // Example: with 40 rows, this passes only when row 39 is fully visible, and a
                    // single-row list never triggers it.
                    if (itemCount > 1 && lastCompletelyVisible == itemCount - 1) {
                        // Last row fully visible: move focus to the first row.
                        rv.post {
                            // If row 0 currently has no view holder, the chain yields null and no
                            // focus moves.
                            rv.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                        }
                    }
                }
                // Lowered right after the sync, so the flag is up only while this listener's own
                // scrollToPositionWithOffset runs.
                syncingFromTimeline.element = false
            }
        }
