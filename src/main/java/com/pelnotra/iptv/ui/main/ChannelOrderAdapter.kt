/*
 * Shows a numbered list of OrderedChannelRow entries, each with up and down controls, and passes
 * the tapped row's index to onMoveUp or onMoveDown. The adapter never reorders the list itself.
 * The caller moves the entries and must notify the adapter, so the numbers and the dimmed end
 * controls refresh. The first row's up control and the last row's down control are dimmed and
 * ignore taps.
 */
package com.pelnotra.iptv.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelnotra.iptv.R

class ChannelOrderAdapter(
    private val items: List<OrderedChannelRow>,
    private val onMoveUp: (Int) -> Unit,
    private val onMoveDown: (Int) -> Unit
) : RecyclerView.Adapter<ChannelOrderAdapter.ChannelOrderViewHolder>() {

    inner class ChannelOrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.channelOrderName)
        private val up: TextView = view.findViewById(R.id.channelOrderUp)
        private val down: TextView = view.findViewById(R.id.channelOrderDown)

        fun bind(item: OrderedChannelRow, position: Int) {
            // Numbering is one-based, so position 0 shows as "1. name".
            name.text = "${position + 1}. ${item.name}"
            up.alpha = if (position == 0) 0.45f else 1.0f
            down.alpha = if (position == items.lastIndex) 0.45f else 1.0f

            up.setOnClickListener {
                // bindingAdapterPosition is read at click time, because the bound position can be
                // stale after moves. It is -1 while the holder is unbound, which the > 0 test also
                // rejects.
                if (bindingAdapterPosition > 0) {
                    onMoveUp(bindingAdapterPosition)
                }
            }

            down.setOnClickListener {
                // With three items lastIndex is 2, so only rows 0 and 1 can move down.
                if (bindingAdapterPosition >= 0 && bindingAdapterPosition < items.lastIndex) {
                    onMoveDown(bindingAdapterPosition)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelOrderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel_order, parent, false)
        return ChannelOrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelOrderViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    override fun getItemCount(): Int = items.size
}
