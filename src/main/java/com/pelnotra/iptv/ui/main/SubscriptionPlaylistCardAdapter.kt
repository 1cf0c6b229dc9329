/*
 * Binds a fixed list of playlist profiles to info cards, one per position, and shows a badge on
 * the card whose id equals activeId. Expiry text is looked up in expiryForId by profile id.
 * showServerUrl hides or shows the server row on every card. The item count and each bound item
 * come straight from the list passed in.
 */
package com.pelnotra.iptv.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelnotra.iptv.R

/**
 * Compact subscription info cards.
 * Shows one card per playlist with its name, server, username, and expiry.
 */
class SubscriptionPlaylistCardAdapter(
    private val items: List<PlaylistProfile>,
    private val activeId: String,
    private val expiryForId: Map<String, String> = emptyMap(),
    private val showServerUrl: Boolean = true
) : RecyclerView.Adapter<SubscriptionPlaylistCardAdapter.CardViewHolder>() {

    inner class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nameView: TextView = itemView.findViewById(R.id.subCardName)
        private val activeBadge: TextView = itemView.findViewById(R.id.subCardActiveBadge)
        private val serverRow: View = itemView.findViewById(R.id.subCardServerRow)
        private val serverView: TextView = itemView.findViewById(R.id.subCardServer)
        private val usernameView: TextView = itemView.findViewById(R.id.subCardUsername)
        private val expiryView: TextView = itemView.findViewById(R.id.subCardExpiry)
        private val typeView: TextView = itemView.findViewById(R.id.subCardType)

        fun bind(item: PlaylistProfile) {
            val isActive = item.id == activeId
            // A blank name falls back to the generic label.
            nameView.text = item.name.ifBlank { "Playlist" }
            activeBadge.visibility = if (isActive) View.VISIBLE else View.GONE
            serverRow.visibility = if (showServerUrl) View.VISIBLE else View.GONE
            val server = item.host.let {
                if (it.isNotBlank()) it.removePrefix("https://").removePrefix("http://").trimEnd('/')
                else if (item.m3uUrl.isNotBlank()) item.m3uUrl.removePrefix("https://").removePrefix("http://").take(60)
                else "—"
            }
            serverView.text = server
            usernameView.text = item.user.ifBlank { "—" }

            // A missing or blank expiry falls back to "M3U playlist" when the profile has an M3U
            // URL, and to a dash otherwise.
            val expiry = expiryForId[item.id]
            expiryView.text = expiry.takeIf { !it.isNullOrBlank() }
                ?: if (item.m3uUrl.isNotBlank()) "M3U playlist" else "—"

            // The host is checked first, so a profile with both a host and an M3U URL is labelled
            // Xtream Codes. A profile with neither gets an empty label.
            typeView.text = when {
                item.host.isNotBlank() -> "Xtream Codes"
                item.m3uUrl.isNotBlank() -> "M3U"
                else -> ""
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_subscription_playlist_card, parent, false)
        return CardViewHolder(view)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size
}
