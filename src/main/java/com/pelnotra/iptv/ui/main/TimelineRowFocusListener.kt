/*
 * When the guide list attaches the row at position, unregisters itself and asks that row's
 * ProgramTimelineView to focus at anchorStartMs.
 */
package com.pelnotra.iptv.ui.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelnotra.iptv.R

internal class TimelineRowFocusListener(
    private val activity: FinalTVActivity,
    private val position: Int,
    private val anchorStartMs: Long?
) : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewAttachedToWindow(v: View) {
        val pos = activity.guideList.getChildAdapterPosition(v)
        if (pos == position) {
            activity.guideList.removeOnChildAttachStateChangeListener(this)
            v.post {
                // If the row has no programTimeline view, nothing is focused; a null anchorStartMs
                // is passed through as is.
                v.findViewById<ProgramTimelineView>(R.id.programTimeline)?.requestFocusAtStartTime(anchorStartMs)
            }
        }
    }

    override fun onChildViewDetachedFromWindow(v: View) = Unit
}
