package com.pelnotra.iptv.ui.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Requests focus on the category row at the target position once it is attached.
 */
class CategoryAttachListener(private val activity: FinalTVActivity, private val targetPos: Int) : RecyclerView.OnChildAttachStateChangeListener {
    /**
     * The row may not be laid out yet when focus is wanted, so the focus request waits until the
     * view for targetPos attaches.
     */
    override fun onChildViewAttachedToWindow(view: View) {
        if (activity.categoryList.getChildAdapterPosition(view) == targetPos) {
            // Removed on first match so that rebinding or scrolling later does not pull focus
            // back.
            activity.categoryList.removeOnChildAttachStateChangeListener(this)
            // Posted because focus asked for during attach can be lost before layout finishes.
            view.post { view.requestFocus() }
        }
    }
    override fun onChildViewDetachedFromWindow(view: View) {}
}
