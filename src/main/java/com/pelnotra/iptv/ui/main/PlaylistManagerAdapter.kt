/*
 * Lists playlist profiles as rows showing the name and a short source line, marking the one whose
 * id equals activeId with a check. Load clicks hand the profile at the holder's current position
 * to onLoad, while delete clicks hand over only the position, so the caller must change items and
 * notify the adapter. activeId is read only during bind, so a change shows once rows are rebound.
 */
package com.pelnotra.iptv.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnotra.iptv.R

class PlaylistManagerAdapter(
    val items: List<PlaylistProfile>,
    var activeId: String,
    private val onLoad:   (PlaylistProfile) -> Unit,
    private val onDelete: (Int) -> Unit
) : RecyclerView.Adapter<PlaylistManagerAdapter.ProfileViewHolder>() {

    inner class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nameView: TextView  = view.findViewById(R.id.playlistProfileName)
        private val loadBtn: TextView   = view.findViewById(R.id.playlistProfileLoad)
        private val deleteBtn: TextView = view.findViewById(R.id.playlistProfileDelete)

        fun bind(item: PlaylistProfile, position: Int) {
            val isActive = item.id == activeId
            val subtitle = when {
                // A non-blank host wins over m3uUrl; its scheme and trailing slashes are removed
                // before keeping at most 36 characters.
                item.host.isNotBlank()   -> item.host.removePrefix("https://").removePrefix("http://").trimEnd('/').take(36)
                item.m3uUrl.isNotBlank() -> "M3U: " + item.m3uUrl.take(36)
                else                     -> "No source configured"
            }
            nameView.text = buildString {
                if (isActive) append("✓ ")
                append(item.name)
                append('\n')
                append(subtitle)
            }
            loadBtn.alpha   = if (isActive) 0.4f else 1f
            loadBtn.isEnabled = !isActive
            // The position is read at click time, and NO_POSITION, seen while a row is being
            // removed, drops the click.
            loadBtn.setOnClickListener { val pos = bindingAdapterPosition; if (pos != RecyclerView.NO_POSITION) onLoad(items[pos]) }
            deleteBtn.setOnClickListener { val pos = bindingAdapterPosition; if (pos != RecyclerView.NO_POSITION) onDelete(pos) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_playlist_profile, parent, false)
        return ProfileViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    override fun getItemCount() = items.size
}
