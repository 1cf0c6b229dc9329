/*
 * Shows recordings as cards in a RecyclerView, one card per entry, ordered by start time. setItems
 * replaces the whole list and redraws every row, so callers must pass the full current list each
 * time. Each bound card shows the title, the channel and formatted start, an optional playlist
 * line, and a badge, icon tint and OK-button hint picked from the status string. Tapping a card
 * passes its entry to the onItemClick callback given at construction. The adapter itself never
 * changes an entry.
 */
package com.pelnotra.iptv.ui.main

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnotra.iptv.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecordingListAdapter(
    private val context: Context,
    private val onItemClick: (RecordingEntry) -> Unit
) : RecyclerView.Adapter<RecordingListAdapter.ViewHolder>() {

    /**
     * Only setItems replaces this list. It starts empty, so getItemCount returns 0 before the
     * first setItems call.
     */
    private var items: List<RecordingEntry> = emptyList()
    /**
     * Formats as day, short month name, then 24-hour time, with month names in the device's
     * default locale. SimpleDateFormat is not thread-safe, and here it is used only while binding
     * rows.
     */
    private val dateFormatter = SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault())

    fun setItems(newItems: List<RecordingEntry>) {
        // sortedBy builds a new list, so the caller's list keeps its own order. The sort is
        // stable, so entries with equal start times stay in the order they were passed.
        items = newItems.sortedBy { it.startTimeMs } // Order by start time
        // No per-item change is computed, so this rebinds every visible row.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.item_recording_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Inner so that binding can use the adapter's dateFormatter and onItemClick.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.recordingIcon)
        private val programTitle: TextView = itemView.findViewById(R.id.recordingProgramTitle)
        private val details: TextView = itemView.findViewById(R.id.recordingDetails)
        private val playlistNameView: TextView = itemView.findViewById(R.id.recordingPlaylistName)
        private val statusBadge: TextView = itemView.findViewById(R.id.recordingStatusBadge)
        private val actionHint: TextView = itemView.findViewById(R.id.recordingActionHint)

        fun bind(entry: RecordingEntry) {
            // A blank or whitespace-only title falls back to a fixed label.
            programTitle.text = entry.programmeTitle.ifBlank { "Channel Recording" }
            
            val timeStr = dateFormatter.format(Date(entry.startTimeMs))
            details.text = "${entry.channelName} • $timeStr"

            // Rows are recycled, so both branches must set visibility. Otherwise a reused row
            // could stay hidden or show another entry's playlist.
            if (entry.playlistName.isNotBlank()) {
                playlistNameView.text = "Playlist: ${entry.playlistName}"
                playlistNameView.visibility = View.VISIBLE
            } else {
                playlistNameView.visibility = View.GONE
            }

            // Every branch sets the icon, tint, badge text and colours, and the hint, so a reused
            // row never keeps another status's look. Matching is exact and case-sensitive. Any
            // other value, such as an empty string or a lowercase "completed", is shown as FAILED.
            when (entry.status) {
                "COMPLETED" -> {
                    icon.setImageResource(R.drawable.ic_record)
                    icon.setColorFilter(Color.parseColor("#55E055"))
                    statusBadge.text = "COMPLETED"
                    statusBadge.setTextColor(Color.WHITE)
                    statusBadge.setBackgroundColor(Color.parseColor("#9955E055"))
                    actionHint.text = "Press OK to Play"
                }
                "RECORDING" -> {
                    icon.setImageResource(R.drawable.ic_record)
                    icon.setColorFilter(Color.parseColor("#E05555"))
                    statusBadge.text = "RECORDING"
                    statusBadge.setTextColor(Color.WHITE)
                    statusBadge.setBackgroundColor(Color.parseColor("#99E05555"))
                    actionHint.text = "Press OK to Stop"
                }
                "SCHEDULED" -> {
                    icon.setImageResource(R.drawable.ic_record)
                    icon.setColorFilter(Color.parseColor("#FF8C00"))
                    statusBadge.text = "SCHEDULED"
                    statusBadge.setTextColor(Color.WHITE)
                    statusBadge.setBackgroundColor(Color.parseColor("#88FF8C00"))
                    actionHint.text = "Press OK to Cancel"
                }
                else -> {
                    // FAILED or others
                    icon.setImageResource(R.drawable.ic_record)
                    icon.setColorFilter(Color.parseColor("#FFAAAA"))
                    statusBadge.text = "FAILED"
                    statusBadge.setTextColor(Color.WHITE)
                    statusBadge.setBackgroundColor(Color.parseColor("#44FF3333"))
                    actionHint.text = "Press OK to Delete"
                }
            }

            // The listener is replaced on each bind, so a recycled row reports the entry it shows
            // now and not an earlier one.
            itemView.setOnClickListener {
                onItemClick(entry)
            }
        }
    }
}
