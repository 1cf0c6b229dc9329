/*
 * Waits for the episode row at the given adapter position to be attached to the list, then removes
 * itself and requests focus on that row.
 */
package com.pelnotra.iptv.ui.main

import android.view.View

import androidx.recyclerview.widget.RecyclerView

private class EpisodeFocusListener(
    private val activity: SeriesDetailActivity,
    private val position: Int
) : RecyclerView.OnChildAttachStateChangeListener {

    override fun onChildViewAttachedToWindow(view: View) {
        if (activity.episodeList.getChildAdapterPosition(view) == position) {
            activity.episodeList.removeOnChildAttachStateChangeListener(this)
            // Posting runs the focus request after this attach callback has returned rather than
            // during it.
            view.post { view.requestFocus() }
        }
    }

    override fun onChildViewDetachedFromWindow(view: View) {}
}
