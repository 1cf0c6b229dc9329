/*
 * Renders a guide list whose items are either section headers or channel rows, picking the view
 * type from each item's isHeader flag. Channel rows show the number, logo, name with an optional
 * current program, catchup, reminder and favorite icons, and a playing marker, and pass clicks,
 * long presses and focus to the constructor callbacks. Changing playingStreamUrl triggers a
 * partial rebind that only toggles the playing marker. Logo loads go through Glide with a listener
 * that counts transient network failures per host in maps shared by every adapter instance; after
 * three such failures the host is skipped for ten minutes, and the block is lifted on the first
 * check after it expires.
 */
package com.pelnotra.iptv.ui.main

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.pelnotra.iptv.R
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class GuideChannelMetaAdapter(
    private val onChannelFocused: (GuideChannel) -> Unit,
    private val onChannelPlay: (GuideChannel) -> Unit,
    private val onFavoriteToggle: (GuideChannel) -> Unit,
    private val onChannelLongPress: ((GuideChannel) -> Unit)? = null
) : ListAdapter<GuideChannel, RecyclerView.ViewHolder>(DiffCallback) {

    /**
     * These setters notify the whole range without a payload, so toggling logos or numbers fully
     * rebinds every row; assigning the current value does nothing.
     */
    var showLogos: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                notifyItemRangeChanged(0, itemCount)
            }
        }
    var showNumbers: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                notifyItemRangeChanged(0, itemCount)
            }
        }
    /**
     * A row shows the playing marker when its streamUrl equals this value exactly; notifying with
     * PAYLOAD_PLAYING lets the payload overload refresh only that marker instead of rebinding the
     * row.
     */
    var playingStreamUrl: String = ""
        set(value) {
            if (field != value) {
                field = value
                notifyItemRangeChanged(0, itemCount, PAYLOAD_PLAYING)
            }
        }

    override fun getItemViewType(position: Int): Int =
        if (getItem(position).isHeader) TYPE_HEADER else TYPE_CHANNEL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_HEADER) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_search_section_header, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_channel_meta, parent, false)
            MetaViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when (holder) {
            is HeaderViewHolder -> holder.bind(item)
            is MetaViewHolder -> holder.bind(item)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // When the playing payload is present, only the indicator is refreshed and any other
        // payloads in the same batch are ignored; headers, empty payload lists and other payloads
        // fall through to super, which does a full bind.
        if (holder is MetaViewHolder && payloads.contains(PAYLOAD_PLAYING)) {
            val item = getItem(position)
            holder.itemView.findViewById<ImageView>(R.id.playingIndicator)?.visibility =
                if (item.streamUrl == playingStreamUrl) View.VISIBLE else View.GONE
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val label: TextView = view.findViewById(R.id.sectionHeaderLabel)

        fun bind(ch: GuideChannel) {
            label.text = ch.headerLabel
        }
    }

    inner class MetaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rowRoot: LinearLayout = view.findViewById(R.id.metaRowRoot)
        private val channelNumber: TextView = view.findViewById(R.id.channelNumber)
        private val channelLogo: ImageView = view.findViewById(R.id.channelLogo)
        private val channelName: TextView = view.findViewById(R.id.channelName)
        private val statusIcons: LinearLayout = view.findViewById(R.id.channelStatusIcons)
        private val catchupIcon: ImageView = view.findViewById(R.id.channelCatchup)
        private val reminderIcon: ImageView = view.findViewById(R.id.channelReminder)
        private val favoriteIcon: ImageView = view.findViewById(R.id.channelFavorite)
        private val playingIndicator: ImageView = view.findViewById(R.id.playingIndicator)
        private val colorFavorite = ContextCompat.getColor(view.context, R.color.brand_warning)
        private val colorMuted = ContextCompat.getColor(view.context, R.color.brand_text_muted)

        /**
         * Set on every bind so that the listeners, created once in init, act on whichever channel
         * the recycled holder currently shows; while it is null, clicks and focus are ignored.
         */
        private var channel: GuideChannel? = null

        init {
            favoriteIcon.setOnClickListener {
                channel?.let(onFavoriteToggle)
            }
            rowRoot.setOnClickListener {
                channel?.let(onChannelPlay)
            }
            // Returning true consumes the long press even when no onChannelLongPress was supplied,
            // so a long press never also fires the play click.
            rowRoot.setOnLongClickListener {
                channel?.let { onChannelLongPress?.invoke(it) }
                true
            }
            // Selected state mirrors focus so that selected-state styling follows the focused row.
            rowRoot.setOnFocusChangeListener { focusedView, hasFocus ->
                focusedView.isSelected = hasFocus
                if (hasFocus) {
                    channel?.let(onChannelFocused)
                }
            }
        }

        fun bind(ch: GuideChannel) {
            channel = ch
            channelNumber.text = ch.number.toString()
            val slots = ch.slots
            val hasCatchup = slots.any { it.isCatchup }
            val hasReminder = slots.any { it.hasReminder }
            // A program is appended only for single-slot channels whose program is non-blank and
            // is not just the name repeated; for example, name "News" with program "news" shows
            // just "News".
            val showProgram = slots.size == 1 && ch.currentProgram.isNotBlank() &&
                !ch.currentProgram.equals(ch.name, ignoreCase = true)
            channelName.text = if (showProgram) {
                "${ch.name} \u2022 ${ch.currentProgram}"
            } else {
                ch.name
            }
            channelNumber.visibility = if (showNumbers) View.VISIBLE else View.GONE
            channelLogo.visibility = if (showLogos) View.VISIBLE else View.GONE
            val favoriteEligible = shouldShowFavoriteIndicator(ch)
            favoriteIcon.visibility = if (favoriteEligible) View.VISIBLE else View.GONE
            if (favoriteEligible) {
                favoriteIcon.setColorFilter(if (ch.isFavorite) colorFavorite else colorMuted)
            }
            statusIcons.visibility = if (hasCatchup || hasReminder) View.VISIBLE else View.GONE
            catchupIcon.visibility = if (hasCatchup) View.VISIBLE else View.GONE
            if (hasCatchup) {
                catchupIcon.setImageResource(R.drawable.ic_clock)
                catchupIcon.setColorFilter(Color.WHITE)
                catchupIcon.alpha = 0.7f
            }
            reminderIcon.visibility = if (hasReminder) View.VISIBLE else View.GONE
            if (hasReminder) {
                reminderIcon.setImageResource(R.drawable.ic_bookmark)
                reminderIcon.setColorFilter(colorFavorite)
                reminderIcon.alpha = 0.95f
            }
            playingIndicator.visibility =
                if (ch.streamUrl == playingStreamUrl) View.VISIBLE else View.GONE

            val logoUrl = ch.logoUrl
            // Blank URLs and currently blocked hosts get the placeholder directly; clearing first
            // cancels any pending Glide request left from the channel previously bound to this
            // recycled view, so a late result cannot overwrite it.
            if (logoUrl.isNullOrBlank() || shouldSkipLogoLoad(logoUrl)) {
                Glide.with(channelLogo.context).clear(channelLogo)
                channelLogo.setImageResource(R.drawable.channel_logo_placeholder)
            } else {
                // The placeholder shows while loading and on error; the shared listener records
                // failures by host.
                Glide.with(channelLogo)
                    .load(logoUrl)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.drawable.channel_logo_placeholder)
                    .error(R.drawable.channel_logo_placeholder)
                    .listener(glideFailListener)
                    .into(channelLogo)
            }
        }

        private fun shouldShowFavoriteIndicator(ch: GuideChannel): Boolean {
            val url = ch.streamUrl
            if (url.isBlank()) return false
            val lower = url.lowercase(Locale.US)
            if (lower.startsWith("series://")) return false
            if (lower.contains("/movie/") || lower.contains("/series/")) return false
            return true
        }
    }

    companion object {
        private const val PAYLOAD_PLAYING = "playing"
        const val TYPE_CHANNEL = 0
        const val TYPE_HEADER = 1

        /**
         * Shared by every adapter instance for the life of the process; concurrent maps tolerate
         * access from more than one thread.
         */
        private val blockedHostUntil = ConcurrentHashMap<String, Long>()
        private val hostFailures = ConcurrentHashMap<String, Int>()
        private val blockDurationMs = TimeUnit.MINUTES.toMillis(10)

        val glideFailListener = object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                // Only String models are counted; returning false lets Glide still apply the error
                // drawable.
                val url = model as? String ?: return false
                markHostFailed(url, e)
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean = false
        }

        private val DiffCallback = object : DiffUtil.ItemCallback<GuideChannel>() {
            // Identity is the name plus streamUrl, so two entries with both equal count as the
            // same item; content changes rely on GuideChannel's equals.
            override fun areItemsTheSame(oldItem: GuideChannel, newItem: GuideChannel): Boolean =
                oldItem.name == newItem.name && oldItem.streamUrl == newItem.streamUrl

            override fun areContentsTheSame(oldItem: GuideChannel, newItem: GuideChannel): Boolean =
                oldItem == newItem
        }

        /**
         * The check has a side effect: once a block has expired, both the block and the failure
         * count are removed, so the host starts again from zero failures. URLs with no parsable
         * host are never skipped.
         */
        fun shouldSkipLogoLoad(url: String): Boolean {
            val host = Uri.parse(url).host ?: return false
            val nowMs = System.currentTimeMillis()
            val blockedUntil = blockedHostUntil[host]
            return if (blockedUntil != null) {
                if (nowMs >= blockedUntil) {
                    blockedHostUntil.remove(host)
                    hostFailures.remove(host)
                    false
                } else {
                    true
                }
            } else {
                false
            }
        }

        /**
         * Only timeouts, refused connections, unresolved hosts or matching messages count; other
         * errors, such as HTTP status failures, are ignored. A successful load never resets the
         * count, so three transient failures spread over any length of time still trigger a block.
         */
        private fun markHostFailed(url: String, e: GlideException?) {
            val host = Uri.parse(url).host ?: return
            val cause = e?.rootCauses?.firstOrNull()
            val msg = cause?.message.orEmpty().lowercase(Locale.US)
            val isTransient = cause is SocketTimeoutException ||
                cause is ConnectException ||
                cause is UnknownHostException ||
                msg.contains("timeout") ||
                msg.contains("failed to connect")
            if (!isTransient) return

            val next = (hostFailures[host] ?: 0) + 1
            hostFailures[host] = next
            // For example, the third failure sets the expiry to now plus 600000 ms; any failure
            // arriving while the host is blocked pushes that expiry forward again.
            if (next >= 3) {
                blockedHostUntil[host] = System.currentTimeMillis() + blockDurationMs
            }
        }

        fun isLogoHostBlocked(url: String): Boolean = shouldSkipLogoLoad(url)

        /**
         * Resets only the host blocking state held here; Glide's own memory and disk caches are
         * left as they are.
         */
        fun clearLogoCache() {
            blockedHostUntil.clear()
            hostFailures.clear()
        }
    }
}
