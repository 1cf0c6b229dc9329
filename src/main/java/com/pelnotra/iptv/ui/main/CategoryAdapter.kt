/*
 * Shows category names as a selectable list and reports clicks, long presses and focus back to the
 * caller by name. Callers pass plain strings to updateItems, which wraps each one in an item that
 * records whether it is selected or badged. ListAdapter diffing then rebinds only the rows that
 * changed, matching rows by name. Text colour follows selection and, while a row has focus, focus
 * as well.
 */
package com.pelnotra.iptv.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.pelnotra.iptv.R

class CategoryAdapter(
    private val onSelected: (String) -> Unit,
    private val onLongSelected: ((String) -> Unit)? = null,
    private val onFocused: ((String) -> Unit)? = null
) : ListAdapter<CategoryAdapter.CategoryItem, CategoryAdapter.CategoryViewHolder>(ItemDiffCallback) {

    data class CategoryItem(val name: String, val isSelected: Boolean, val hasBadge: Boolean = false)
    var onFocusSelected: ((String) -> Unit)? = null

    fun updateItems(newItems: List<String>, selected: String, badgedItems: Set<String> = emptySet()) {
        // Each name is selected when it equals selected and badged when it is in badgedItems; for
        // example, [A, B] with selected B gives B selected and A not.
        submitList(newItems.map { CategoryItem(it, it == selected, badgedItems.contains(it)) })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) = holder.bind(getItem(position))

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val label: TextView = itemView.findViewById(R.id.categoryName)
        private val dot: View? = itemView.findViewById(R.id.categoryUpdateDot)
        fun bind(item: CategoryItem) {
            label.text = item.name
            label.isSelected = item.isSelected
            // The update dot stays hidden on the selected row even when that row has a badge.
            dot?.visibility = if (item.hasBadge && !item.isSelected) View.VISIBLE else View.GONE
            // Accent for selected rows, primary otherwise; the focus listener below can change
            // this later.
            label.setTextColor((if (item.isSelected) ContextCompat.getColor(label.context, R.color.brand_accent) else ContextCompat.getColor(label.context, R.color.brand_text_primary)))
            // Listeners are set again on every bind because holders are reused for different
            // names.
            itemView.setOnClickListener { onSelected(item.name) }
            // Returns true so the long press is always consumed, even when there is no callback.
            itemView.setOnLongClickListener { onLongSelected?.invoke(item.name); true }
            itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) { onFocused?.invoke(item.name) }
                // On losing focus, the colour falls back to the selection state that bind stored
                // in label.isSelected.
                label.setTextColor(ContextCompat.getColor(label.context, if (hasFocus || label.isSelected) R.color.brand_accent else R.color.brand_text_primary))
            }
        }
    }

    companion object {
        private val ItemDiffCallback = object : DiffUtil.ItemCallback<CategoryItem>() {
            override fun areItemsTheSame(oldItem: CategoryItem, newItem: CategoryItem): Boolean {
                // Identity is the name alone, so a change in selection or badge counts as a
                // content change on the same row.
                return oldItem.name == newItem.name
            }

            override fun areContentsTheSame(oldItem: CategoryItem, newItem: CategoryItem): Boolean {
                // Data class equality compares name, selection and badge.
                return oldItem == newItem
            }
        }
    }
}
