/*
 * Builds a static start screen entirely in code: a vertical LinearLayout holding a title and one
 * TextView that lists menu entries as lines of text. It has no listeners or navigation, so nothing
 * on the screen reacts to input.
 */
package com.pelnotra.iptv.ui.main

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Create simple layout dynamically
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        
        val title = TextView(this).apply {
            text = "📺 Fire TV IPTV Player"
            textSize = 24f
            setPadding(50, 50, 50, 50)
        }
        
        val menuItems = TextView(this).apply {
            // Because the whole menu is a single TextView, its entries cannot be focused or chosen
            // individually; trimIndent removes the raw string's shared leading indentation.
            text = """
                📺 Live TV
                🎬 Movies
                📺 Series
                🔴 Recordings
                ⭐ Favorites
                🔍 Search
                🔧 Xtreme Codes
                ⚙️ Settings
            """.trimIndent()
            textSize = 18f
            setPadding(50, 50, 50, 50)
        }
        
        layout.addView(title)
        layout.addView(menuItems)
        
        setContentView(layout)
    }
}
