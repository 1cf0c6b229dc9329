/*
 * Shows VOD entries as poster cards in a RecyclerView grid, diffing each new list through
 * DiffCallback and giving every card a stable id built from its stream URL and name. On each bind,
 * VodViewHolder fills the title, poster, My List badge, rating badge and progress bar from one
 * ChannelData. It then wires click, long-press and focus listeners that report back through the
 * constructor callbacks. Focus changes drive the selected state and the title marquee, and each
 * newly focused card's item and position go to onItemFocused.
 */
package com.pelnotra.iptv.ui.main

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pelnotra.iptv.R
import java.text.DecimalFormat

class VodGridAdapter(
    private val onItemFocused: (ChannelData, Int) -> Unit,
    private val onItemClicked: (ChannelData) -> Unit,
    private val onItemLongClick: ((ChannelData) -> Unit)? = null,
    private val isInMyList: ((ChannelData) -> Boolean)? = null
) : ListAdapter<ChannelData, VodGridAdapter.VodViewHolder>(DiffCallback) {

    init {
        // Stable ids let RecyclerView keep views and focus attached to the same item across list
        // updates; RecyclerView throws if this is switched on after observers are registered, so
        // it is set here during construction.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        // The id is the 32-bit String hash widened to Long, built from the same two fields
        // areItemsTheSame compares, so an item that moves within the list keeps its id.
        return "${item.streamUrl}|${item.name}".hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VodViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vod_card, parent, false)
        return VodViewHolder(view)
    }

    override fun onBindViewHolder(holder: VodViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class VodViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val poster: ImageView = view.findViewById(R.id.vodPoster)
        private val title: TextView = view.findViewById(R.id.vodTitle)
        private val bookmarkBadge: ImageView = view.findViewById(R.id.vodBookmarkBadge)
        private val ratingBadge: TextView = view.findViewById(R.id.vodRatingBadge)
        private val progressBar: ProgressBar = view.findViewById(R.id.vodProgressBar)

        fun bind(item: ChannelData) {
            title.text = item.name
            // A recycled view can be rebound while it already holds focus, so the selected state
            // is restored here; a TextView marquee only scrolls while it is selected.
            title.isSelected = itemView.hasFocus()
            title.ellipsize = TextUtils.TruncateAt.MARQUEE
            // -1 makes the marquee repeat forever.
            title.marqueeRepeatLimit = -1
            title.isSingleLine = true
            title.setHorizontallyScrolling(true)

            // Glide.with(poster) ties the load to this view, so rebinding a recycled card replaces
            // the previous request; the placeholder shows both while loading and when the URL
            // fails.
            Glide.with(poster)
                .load(item.logoUrl)
                .dontAnimate()
                .placeholder(R.drawable.channel_logo_placeholder)
                .error(R.drawable.channel_logo_placeholder)
                .into(poster)
            
            itemView.isSelected = itemView.hasFocus()

            // "My List" bookmark badge
            bookmarkBadge.visibility = if (isInMyList?.invoke(item) == true) View.VISIBLE else View.GONE

            // Rating badge
            formatRating(item.rating)?.let { ratingText ->
                ratingBadge.text = ratingText
                ratingBadge.visibility = View.VISIBLE
            } ?: run {
                // Reached when formatRating returns null: a null or blank rating, or a numeric
                // rating of zero or less.
                ratingBadge.visibility = View.GONE
            }

            // Progress bar
            if (item.resumePositionMs > 0 && item.durationMs > 0) {
                // Percent watched, e.g. resume 1,800,000 ms of 3,600,000 ms gives 50; a resume
                // point past the end clamps to 100.
                val progress = ((item.resumePositionMs * 100) / item.durationMs).coerceIn(0, 100).toInt()
                progressBar.progress = progress
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
            }

            itemView.setOnClickListener { onItemClicked(item) }
            // Returning true consumes the long press even when no callback was given, so a normal
            // click does not follow it.
            itemView.setOnLongClickListener {
                onItemLongClick?.invoke(item)
                true
            }
            
            // The listener is replaced on every bind so it captures the current item; scale is
            // reset and any running animation cancelled, so a card recycled mid-animation does not
            // keep an old size.
            itemView.setOnFocusChangeListener { view, hasFocus ->
                view.isSelected = hasFocus
                title.isSelected = hasFocus
                title.ellipsize = if (hasFocus) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
                view.animate().cancel()
                view.scaleX = 1.0f
                view.scaleY = 1.0f
                if (hasFocus) {
                    // The position is read when focus arrives rather than at bind time, so it
                    // reflects later moves; it is RecyclerView.NO_POSITION if the holder is no
                    // longer bound.
                    onItemFocused(item, bindingAdapterPosition)
                }
            }
        }
    }

    companion object {
        private val DiffCallback = object : DiffUtil.ItemCallback<ChannelData>() {
            override fun areItemsTheSame(oldItem: ChannelData, newItem: ChannelData): Boolean {
                // Items are identified by name and stream URL.
                return oldItem.name == newItem.name && oldItem.streamUrl == newItem.streamUrl
            }

            override fun areContentsTheSame(oldItem: ChannelData, newItem: ChannelData): Boolean {
                // Any difference reported by ChannelData equality rebinds that card, refreshing
                // badges and progress.
                return oldItem == newItem
            }
        }

        /**
         * One decimal place, e.g. 8 becomes "8.0" and 8.46 becomes "8.5"; the decimal separator
         * follows the default locale.
         */
        private val ratingFormatter = DecimalFormat("0.0")

        /**
         * Non-numeric text is shown as given after trimming, e.g. "PG" stays "PG", while " 7 "
         * becomes "7.0", and "0", "-1" or "" hide the badge.
         */
        private fun formatRating(rawRating: String?): String? {
            val trimmed = rawRating?.trim().orEmpty()
            if (trimmed.isEmpty()) return null
            val numeric = trimmed.toDoubleOrNull() ?: return trimmed
            if (numeric <= 0.0) return null
            return ratingFormatter.format(numeric)
        }
    }
}
