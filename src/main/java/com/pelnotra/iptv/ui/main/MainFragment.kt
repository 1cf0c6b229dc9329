/*
 * Builds a Leanback browse screen holding one row of menu entries and reacts when an entry is
 * clicked. onCreate fills the row adapter, then installs the click listener, which switches on the
 * clicked MenuItem's id and shows a short toast. MenuItemPresenter turns each entry into a
 * focusable TextView whose text comes from MenuItem.toString().
 */
package com.pelnotra.iptv.ui.main

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter

class MainFragment : BrowseSupportFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setupUIElements()
        setupEventListeners()
    }

    private fun setupUIElements() {
        title = "Fire TV IPTV Player"
        badgeDrawable = null

        // The outer adapter holds whole rows, and ListRowPresenter lays out each ListRow's items
        // horizontally.
        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        
        // Main menu items
        val menuItems = listOf(
            MenuItem("\ud83d\udcfa Live TV", "live_tv"),
            MenuItem("\ud83c\udfac Movies", "movies"),
            MenuItem("\ud83d\udcfa Series", "series"),
            MenuItem("\u2b50 Favorites", "favorites"),
            MenuItem("\ud83d\udd0d Search", "search"),
            MenuItem("\ud83d\udd27 Xtreme Codes", "xtreme"),
            MenuItem("\u2699\ufe0f Settings", "settings")
        )

        val listRowAdapter = ArrayObjectAdapter(MenuItemPresenter())
        // Items are added in list order, so Live TV is first in the row and Settings is last.
        menuItems.forEach { listRowAdapter.add(it) }
        
        // Only one row exists, so header id 0 never collides with another.
        val header = HeaderItem(0, "Main Menu")
        rowsAdapter.add(ListRow(header, listRowAdapter))
        
        // Assigning the adapter is what makes the fragment display the row.
        adapter = rowsAdapter
    }

    private fun setupEventListeners() {
        // Only MenuItem clicks are handled. An id that matches none of these branches does
        // nothing, because the when has no else, so every id here must match one used in
        // menuItems.
        onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            if (item is MenuItem) {
                when (item.id) {
                    "live_tv" -> {
                        showMessage("Live TV Selected")
                    }
                    "movies" -> {
                        showMessage("Movies Selected")
                    }
                    "series" -> {
                        showMessage("Series Selected")
                    }
                    "favorites" -> {
                        showMessage("Favorites Selected")
                    }
                    "search" -> {
                        showMessage("Search Selected")
                    }
                    "xtreme" -> {
                        showMessage("Xtreme Codes Selected")
                    }
                    "settings" -> {
                        showMessage("Settings Selected")
                    }
                }
            }
        }
    }

    private fun showMessage(message: String) {
        // requireContext throws IllegalStateException if the fragment is not attached to a
        // context.
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /** Shows each menu item as a focusable text card. */
    private class MenuItemPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder = ViewHolder(TextView(parent.context).apply {
            // On a TV remote, only focusable views can be reached and clicked with the D-pad.
            isFocusable = true
            isFocusableInTouchMode = true
            // Padding values are raw pixels, not dp, so the spacing varies with screen density.
            setPadding(32, 24, 32, 24)
            textSize = 18f
        })

        /**
         * A null item would display the text "null", since Kotlin's toString on a null reference
         * returns that string.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            (viewHolder.view as TextView).text = item.toString()
        }

        /**
         * Binding only sets text, so nothing needs releasing here.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
    }

    data class MenuItem(val title: String, val id: String) {
        /**
         * MenuItemPresenter renders each item from this text; the emoji-prefixed title is what
         * shows on screen.
         */
        override fun toString(): String = title
    }
}
