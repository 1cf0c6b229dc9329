/*
 * Binds a fixed list of EpisodeItem entries to item_episode cards that show a thumbnail, a label,
 * an optional duration and plot, and a watch-progress bar. Clicking a card passes its item to
 * onPlay. When a card gains focus it scales up slightly and, if onFocused was supplied, reports
 * the item and its bind-time position. On phones each card is stretched to the parent's width when
 * the card is created. Listeners are set again on every bind, so a recycled holder never acts on
 * the item it showed before.
 */
package com.pelnotra.iptv.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pelnotra.iptv.R
import com.pelnotra.iptv.util.DeviceUtils

class EpisodeAdapter(
    private val items: List<EpisodeItem>,
    private val onPlay: (EpisodeItem) -> Unit,
    private val onFocused: ((EpisodeItem, Int) -> Unit)? = null
) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {

    inner class EpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumbnail: ImageView = view.findViewById(R.id.episodeThumbnail)
        private val label: TextView = view.findViewById(R.id.episodeLabel)
        private val duration: TextView = view.findViewById(R.id.episodeDuration)
        private val plot: TextView = view.findViewById(R.id.episodePlot)
        private val progressBar: ProgressBar = view.findViewById(R.id.episodeProgressBar)

        fun bind(item: EpisodeItem, position: Int) {
            label.text = item.label
            duration.text = item.duration
            // Blank duration or plot text collapses its view with GONE, so no empty row is left in
            // the card.
            duration.visibility = if (item.duration.isNotBlank()) View.VISIBLE else View.GONE
            plot.text = item.plot
            plot.visibility = if (item.plot.isNotBlank()) View.VISIBLE else View.GONE

            // wide_logo is shown while the poster loads and again if the load fails.
            Glide.with(thumbnail)
                .load(item.posterUrl)
                .placeholder(R.drawable.wide_logo)
                .error(R.drawable.wide_logo)
                .into(thumbnail)

            // The watched state takes priority over any resume position and always shows a full
            // bar.
            if (item.watched) {
                progressBar.progress = 100
                progressBar.visibility = View.VISIBLE
            } else if (item.resumePositionMs > 0) {
                // Without a known duration, show a partial bar.
                val pct = if (item.durationMs > 0) {
                    ((item.resumePositionMs * 100L) / item.durationMs).coerceIn(1L, 99L).toInt()
                } else {
                    35
                }
                // With a known duration, a 30,000 ms resume of 120,000 ms gives 25. The clamp to
                // 1..99 keeps a started episode visibly partial and never full, even when the
                // position is past the duration.
                progressBar.progress = pct
                progressBar.visibility = View.VISIBLE
            } else {
                // The bar is hidden only when the item is unwatched and has no resume position.
                progressBar.visibility = View.GONE
            }

            itemView.setOnClickListener { onPlay(item) }
            itemView.setOnFocusChangeListener { v, hasFocus ->
                v.animate().scaleX(if (hasFocus) 1.02f else 1f).scaleY(if (hasFocus) 1.02f else 1f)
                    .setDuration(100).start()
                // The callback fires only on gaining focus. The scale animation runs on both gain
                // and loss, so the card returns to normal size when focus leaves.
                if (hasFocus) onFocused?.invoke(item, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
        val context = parent.context
        // Inflating with a parent and attachToRoot false gives the view layout params, so the
        // width can be changed here. Other devices keep the width set in item_episode.
        if (DeviceUtils.isPhone(context)) {
            val layoutParams = view.layoutParams
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            view.layoutParams = layoutParams
        }
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) =
        holder.bind(items[position], position)

    override fun getItemCount(): Int = items.size
}
