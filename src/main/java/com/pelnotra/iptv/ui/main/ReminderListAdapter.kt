/*
 * Shows programme reminders as clickable cards in a RecyclerView, diffed by each item's key so
 * updates change only the affected cards. onCreateViewHolder inflates a card and onBindViewHolder
 * passes the item to the holder's bind. bind formats the start and end times, loads the channel
 * logo with Glide and wires click and long-click to the two constructor callbacks.
 */
package com.pelnotra.iptv.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pelnotra.iptv.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Programme reminder cards (logo + title + time range).
 */
class ReminderListAdapter(
    private val onItemClick: (ReminderItem) -> Unit,
    private val onItemLongClick: (ReminderItem) -> Unit
) : ListAdapter<ReminderItem, ReminderListAdapter.ReminderViewHolder>(DiffCallback) {

    /**
     * A single formatter is shared by all holders and is used only while binding. SimpleDateFormat
     * is not thread-safe, so it must stay off background threads.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReminderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reminder_card, parent, false)
        return ReminderViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReminderViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ReminderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val programTitle: TextView = view.findViewById(R.id.reminderProgramTitle)
        private val timeRange: TextView = view.findViewById(R.id.reminderTimeRange)
        private val channelLogo: ImageView = view.findViewById(R.id.reminderChannelLogo)
        private val channelName: TextView = view.findViewById(R.id.reminderChannelName)

        fun bind(item: ReminderItem) {
            programTitle.text = item.programmeTitle
            val start = timeFmt.format(Date(item.startTimeMs))
            // An end time of 0 or less means unknown. For example, a start of 18:00 with an end of
            // 0 shows just "18:00" without a dash.
            val end = if (item.endTimeMs > 0) timeFmt.format(Date(item.endTimeMs)) else ""
            timeRange.text = if (end.isNotBlank()) "$start — $end" else start
            channelName.text = item.channelName
            val logoUrl = item.logoUrl
            // Views are recycled, so the else branch must cancel any load still in flight and reset
            // the logo; otherwise a card without a URL would keep or later get the previous item's
            // image.
            if (!logoUrl.isNullOrBlank()) {
                Glide.with(channelLogo.context)
                    .load(item.logoUrl)
                    .placeholder(R.drawable.iptv_logo)
                    .error(R.drawable.iptv_logo)
                    .into(channelLogo)
            } else {
                Glide.with(channelLogo.context).clear(channelLogo)
                channelLogo.setImageResource(R.drawable.iptv_logo)
            }
            // Listeners are set again on every bind so they capture this item, not the one the
            // recycled view showed before.
            itemView.setOnClickListener { onItemClick(item) }
            itemView.setOnLongClickListener {
                onItemLongClick(item)
                // Returning true consumes the long press, so no click fires after it.
                true
            }
        }
    }

    companion object {
        /**
         * Two items with the same key count as one reminder. areContentsTheSame uses
         * ReminderItem's equals to decide whether that card must be rebound.
         */
        private val DiffCallback = object : DiffUtil.ItemCallback<ReminderItem>() {
            override fun areItemsTheSame(oldItem: ReminderItem, newItem: ReminderItem) =
                oldItem.key == newItem.key

            override fun areContentsTheSame(oldItem: ReminderItem, newItem: ReminderItem) =
                oldItem == newItem
        }
    }
}
