/*
 * One-shot listener: the first guide channel row attach of any kind unregisters it and re-runs
 * focusGuideFirstItem with the same force flag and retryCount plus one.
 */
package com.pelnotra.iptv.ui.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class GuideFocusRetryListener(
    private val activity: FinalTVActivity,
    private val force: Boolean,
    private val retryCount: Int
) : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewAttachedToWindow(v: View) {
        activity.guideChannelList.removeOnChildAttachStateChangeListener(this)
        v.post { activity.focusGuideFirstItem(force, retryCount + 1) }
    }

    override fun onChildViewDetachedFromWindow(v: View) = Unit
}
