/*
 * Moves focus to the category row at targetPos once the category list attaches that row's view,
 * then stops listening; attaches of other rows are ignored.
 */
package com.pelnotra.iptv.ui.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class CategoryFocusListener(
    private val activity: FinalTVActivity,
    private val targetPos: Int
) : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewAttachedToWindow(v: View) {
        val pos = activity.categoryList.getChildAdapterPosition(v)
        if (pos == targetPos) {
            activity.categoryList.removeOnChildAttachStateChangeListener(this)
            // Posted so focus is requested after the current attach work, not during it.
            v.post { v.requestFocus() }
        }
    }

    override fun onChildViewDetachedFromWindow(v: View) = Unit
}
