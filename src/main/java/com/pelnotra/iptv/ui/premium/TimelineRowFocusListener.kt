/*
 * Once the guideList row at the given adapter position is attached, it unregisters itself. On a
 * posted task it then asks that row's ProgramTimelineView to focus the programme at anchorStartMs,
 * passing a null anchor through as is. Rows at other positions are ignored, and a row lacking
 * programTimeline gets no request.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.FinalTVActivity

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.pelnotra.iptv.R
import com.pelnotra.iptv.ui.main.ProgramTimelineView

internal class TimelineRowFocusListener(
            private val activity: FinalTVActivity,
            private val position: Int,
            private val anchorStartMs: Long?
        ) : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                if (activity.guideList.getChildAdapterPosition(view) != position) return
                activity.guideList.removeOnChildAttachStateChangeListener(this)
                view.post {
                    val timeline = view.findViewById<ProgramTimelineView>(R.id.programTimeline)
                    timeline?.requestFocusAtStartTime(anchorStartMs)
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        }
