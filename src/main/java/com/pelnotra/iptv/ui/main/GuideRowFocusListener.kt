/*
 * Focuses the guide channel row at a given adapter position once the guide channel list attaches
 * its view; attaches of other rows are ignored.
 */
package com.pelnotra.iptv.ui.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class GuideRowFocusListener(
    private val activity: FinalTVActivity,
    private val position: Int
) : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewAttachedToWindow(v: View) {
        val pos = activity.guideChannelList.getChildAdapterPosition(v)
        if (pos == position) {
            // Unregistered first so the row is focused only once.
            activity.guideChannelList.removeOnChildAttachStateChangeListener(this)
            v.post { v.requestFocus() }
        }
    }

    override fun onChildViewDetachedFromWindow(v: View) = Unit
}
