/*
 * Feeds a RecyclerView of guide rows, inflating one item_channel_guide view per GuideChannel. Each
 * bind passes the row's channel into that row's ProgramTimelineView, along with the adapter's
 * shared click, long-click, focus and lock-toggle callbacks, its left offset and its
 * fixed-cursor-mode provider. DiffUtil decides which rows to rebind when a new list is submitted.
 */
package com.pelnotra.iptv.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.pelnotra.iptv.R

class GuideChannelAdapter(
    private val onProgramClick: (GuideChannel, ProgramSlot) -> Unit,
    private val onProgramLongClick: (GuideChannel, ProgramSlot) -> Unit,
    private val onTimelineFocused: (GuideChannel) -> Unit,
    private val onSlotFocused: (GuideChannel, ProgramSlot?) -> Unit,
    private val onTimelineLockToggleRequested: () -> Unit = {},
    private val leftOffsetPx: Int = 0,
    private val isFixedCursorMode: () -> Boolean = { false }
) : ListAdapter<GuideChannel, GuideChannelAdapter.TimelineViewHolder>(DiffCallback) {

    companion object {
        private val DiffCallback = object : DiffUtil.ItemCallback<GuideChannel>() {
            override fun areItemsTheSame(oldItem: GuideChannel, newItem: GuideChannel): Boolean {
                // Rows count as the same item when both name and streamUrl match, so a change in
                // any other field is treated as a content change rather than a new item.
                return oldItem.name == newItem.name && oldItem.streamUrl == newItem.streamUrl
            }

            override fun areContentsTheSame(oldItem: GuideChannel, newItem: GuideChannel): Boolean {
                // Data class equality compares every constructor field, so a change to any of
                // them, such as progressPercent, rebinds the row.
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimelineViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel_guide, parent, false)
        return TimelineViewHolder(view)
    }

    override fun onBindViewHolder(holder: TimelineViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class TimelineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The timeline view is looked up once per holder, so a recycled row reuses the same view
         * on each bind.
         */
        private val programTimeline = view.findViewById<ProgramTimelineView>(R.id.programTimeline)

        fun bind(channel: GuideChannel) {
            programTimeline.bind(
                newChannel = channel,
                onProgramClick = onProgramClick,
                onProgramLongClick = onProgramLongClick,
                onTimelineFocused = onTimelineFocused,
                onSlotFocused = onSlotFocused,
                onTimelineLockToggleRequested = onTimelineLockToggleRequested,
                leftOffset = leftOffsetPx,
                isFixedCursorModeProvider = isFixedCursorMode
            )
        }
    }
}
