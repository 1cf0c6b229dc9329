/*
 * Moves focus to one guideChannelList row as soon as the row at the given adapter position is
 * attached. Rows at other positions are ignored. On the match it unregisters itself, so focus is
 * requested only once. The requestFocus call is posted rather than made during the attach
 * callback.
 */
package com.pelnotra.iptv.ui.premium

import com.pelnotra.iptv.ui.main.FinalTVActivity

import android.view.View

import androidx.recyclerview.widget.RecyclerView

internal class GuideRowFocusListener(
            private val activity: FinalTVActivity,
            private val position: Int
        ) : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                if (activity.guideChannelList.getChildAdapterPosition(view) != position) return
                activity.guideChannelList.removeOnChildAttachStateChangeListener(this)
                view.post { view.requestFocus() }
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        }
