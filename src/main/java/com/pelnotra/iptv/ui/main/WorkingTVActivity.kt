/*
 * Builds a full-screen TV browser entirely in code: a top bar with a status line and a small
 * preview player, a sidebar of five sections, and a scrollable content pane that is rebuilt
 * whenever the section or filter changes. onCreate fills three in-memory lists with sample entries
 * and then builds the layout. The sidebar handlers set currentSection and the category keys, and
 * updateMainContent reads those fields to pick which list and grid to render. Clicking a card
 * stores the selection, starts the preview player when the entry has a URL, and rewrites the top
 * bar text by walking the view tree by index. The settings form copies its inputs into the
 * credential fields and loads a provider catalogue on a background thread, replacing the three
 * lists on the UI thread when it succeeds.
 */
package com.pelnotra.iptv.ui.main

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import com.pelnotra.iptv.R

/**
 * WorkingTVActivity - A simple, functional TV interface
 */
class WorkingTVActivity : Activity() {
    
    // Channel data storage
    private var xcChannels = mutableListOf<ChannelInfo>()
    /**
     * Movies and series reuse ChannelInfo, so currentProgram holds a short label, and category
     * holds the key that getFilteredMovies and getFilteredSeries compare against.
     */
    private var xcMovies = mutableListOf<ChannelInfo>()
    private var xcSeries = mutableListOf<ChannelInfo>()
    
    // Current selections
    private var currentSection = "TV"
    /**
     * Set only by selectChannel. The top bar reads it once, when it is built in onCreate, so later
     * selections reach the screen through selectChannel's direct text update.
     */
    private var selectedChannel: ChannelInfo? = null
    private var categoryPopup: PopupWindow? = null
    
    // Xtream Codes config
    private var xcUser = ""
    /**
     * Filled, untrimmed, from the settings form on each Connect click; connectToXtreamCodes trims
     * the values only when it builds the request profile.
     */
    private var xcPass = ""
    private var xcHost = ""
    
    // Category filters
    private var tvCategoryKey: String? = null
    /**
     * A null key or "all" means no filtering. Any other value must equal an entry's category
     * exactly, including case, for that entry to be shown.
     */
    private var movieCategoryKey: String? = null
    private var seriesCategoryKey: String? = null
    
    // Preview video (declared at class level)
    private lateinit var previewVideo: VideoView
    /**
     * Both lateinit views are assigned while the layout is built in onCreate, so selectChannel and
     * updateMainContent must not run before that. updateMainContent replaces this scroll view's
     * single child on each call.
     */
    private lateinit var contentScrollView: ScrollView
    
    /**
     * One record type serves live channels, movies, series and radio. An empty url means the entry
     * has nothing for the preview player to play.
     */
    data class ChannelInfo(
        val name: String,
        val currentProgram: String,
        val category: String,
        val url: String
    )
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Sample data must be loaded before the layout is built, because createMainContent calls
         * updateMainContent, which reads the lists to render the initial TV grid.
         */
        loadSampleData()
        setContentView(createWorkingLayout())
    }
    
    /**
     * The root is a vertical stack: index 0 is the top bar and index 1 is the horizontal
     * sidebar-plus-content row. selectChannel relies on that index order to find the status text.
     */
    private fun createWorkingLayout(): LinearLayout {
        val rootLayout = LinearLayout(this)
        rootLayout.orientation = LinearLayout.VERTICAL
        rootLayout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        rootLayout.setBackgroundColor(Color.parseColor("#0D0D0D"))
        
        // Top bar with Fire TV icon
        val topBar = createTopBar()
        rootLayout.addView(topBar)
        
        // Main content area (sidebar + content)
        val mainLayout = LinearLayout(this)
        mainLayout.orientation = LinearLayout.HORIZONTAL
        // Zero height with weight 1 makes this row take all the height left under the fixed-height
        // top bar.
        mainLayout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1.0f
        )
        
        val sidebar = createSidebar()
        mainLayout.addView(sidebar)
        
        val contentArea = createMainContent()
        mainLayout.addView(contentArea)
        
        rootLayout.addView(mainLayout)
        
        return rootLayout
    }
    
    /**
     * Child order is fixed: the title section first, the status text at index 1, then the preview
     * container. selectChannel looks up index 1 directly.
     */
    private fun createTopBar(): LinearLayout {
        val topBar = LinearLayout(this)
        topBar.orientation = LinearLayout.HORIZONTAL
        // Sizes passed as plain ints are raw pixels, so the bar is 80 px tall whatever the screen
        // density.
        topBar.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            80
        )
        topBar.setBackgroundColor(Color.parseColor("#1A1A1A"))
        topBar.setPadding(20, 10, 20, 10)
        topBar.gravity = Gravity.CENTER_VERTICAL
        
        // Left side - Fire TV icon and title
        val leftSection = LinearLayout(this)
        leftSection.orientation = LinearLayout.HORIZONTAL
        leftSection.layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        )
        leftSection.gravity = Gravity.CENTER_VERTICAL
        
        val fireIcon = TextView(this)
        fireIcon.text = "📺"
        fireIcon.textSize = 20f
        fireIcon.setTextColor(Color.parseColor("#00B4D8"))
        val iconParams = LinearLayout.LayoutParams(30, 30)
        iconParams.setMargins(0, 0, 10, 0)
        fireIcon.layoutParams = iconParams
        fireIcon.gravity = Gravity.CENTER
        leftSection.addView(fireIcon)
        
        val fireTitle = TextView(this)
        fireTitle.text = "Fire TV"
        fireTitle.textSize = 16f
        fireTitle.setTextColor(Color.WHITE)
        fireTitle.setTypeface(null, android.graphics.Typeface.BOLD)
        leftSection.addView(fireTitle)
        
        topBar.addView(leftSection)
        
        // Center - Channel info
        val channelInfo = TextView(this)
        // The layout is built once in onCreate, before any selection, so this shows the
        // placeholder at startup. Later selections change the text through selectChannel.
        channelInfo.text = if (selectedChannel == null) "No channel selected" else "${selectedChannel!!.name} - ${selectedChannel!!.currentProgram}"
        channelInfo.textSize = 12f
        channelInfo.setTextColor(Color.parseColor("#B0B0B0"))
        // The title and the status share the width left after the 200 px preview box in a 1:2
        // weight ratio. For example, 900 px of leftover space gives the title 300 px and the
        // status 600 px.
        val infoParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            2.0f
        )
        infoParams.setMargins(20, 0, 20, 0)
        channelInfo.layoutParams = infoParams
        channelInfo.gravity = Gravity.CENTER_VERTICAL
        topBar.addView(channelInfo)
        
        // Right side - Preview video (declared at class level)
        val previewContainer = LinearLayout(this)
        previewContainer.orientation = LinearLayout.VERTICAL
        previewContainer.layoutParams = LinearLayout.LayoutParams(
            200,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        
        // Assigned here because the view needs the activity context. selectChannel plays into
        // whichever instance was created last, so calling createTopBar again would swap the
        // player.
        previewVideo = VideoView(this)
        previewVideo.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            50
        )
        previewVideo.setBackgroundColor(Color.BLACK)
        
        // Add media controller for preview video
        val previewController = MediaController(this)
        // Anchoring to the preview view places the playback controls relative to it.
        previewController.setAnchorView(previewVideo)
        previewVideo.setMediaController(previewController)
        
        previewContainer.addView(previewVideo)
        topBar.addView(previewContainer)
        
        return topBar
    }
    
    /**
     * Each entry is a focusable text item, so remote or keyboard navigation can move through the
     * list. The loop closure captures each item's own section name for its handlers.
     */
    private fun createSidebar(): LinearLayout {
        val sidebar = LinearLayout(this)
        sidebar.orientation = LinearLayout.VERTICAL
        sidebar.layoutParams = LinearLayout.LayoutParams(
            180,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        sidebar.setBackgroundColor(Color.parseColor("#1A1A1A"))
        sidebar.setPadding(0, 20, 0, 20)
        
        val sections = listOf("TV", "Movies", "Series", "Radio", "Settings")
        
        for (section in sections) {
            val menuItem = TextView(this)
            menuItem.text = section
            menuItem.textSize = 14f
            menuItem.setTextColor(Color.parseColor("#CCCCCC"))
            menuItem.setPadding(15, 15, 15, 15)
            menuItem.isFocusable = true
            menuItem.isFocusableInTouchMode = true
            
            menuItem.setOnClickListener {
                selectMenuItem(menuItem)
                // currentSection must be set before showCategoryDialog or updateMainContent runs,
                // because both rebuild the content pane from this field.
                currentSection = section
                // Show category options for main sections
                if (section in listOf("TV", "Movies", "Series")) {
                    // For TV, Movies and Series the dialog path resets the filter and then
                    // rebuilds the pane; Radio and Settings rebuild directly.
                    showCategoryDialog(section)
                } else {
                    updateMainContent()
                }
                // Shown after any category toast from showCategoryDialog, so for the three main
                // sections two toasts appear in sequence.
                showToast("Section: $section")
            }
            
            // On focus the item turns blue. On losing focus it reverts only if it is not the
            // current section, so the active section keeps its highlight while focus moves
            // elsewhere.
            menuItem.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    menuItem.setBackgroundColor(Color.parseColor("#2A5A8A"))
                    menuItem.setTextColor(Color.WHITE)
                } else if (section != currentSection) {
                    menuItem.setBackgroundColor(Color.TRANSPARENT)
                    menuItem.setTextColor(Color.parseColor("#CCCCCC"))
                }
            }
            
            menuItem.tag = section
            sidebar.addView(menuItem)
        }
        
        return sidebar
    }
    
    /**
     * The category names are shown only as a toast. The key set below is "all" for each of the
     * three sections, so after a section click its list is shown unfiltered.
     */
    private fun showCategoryDialog(section: String) {
        val categories = when (section) {
            "TV" -> listOf("All Channels", "UK", "USA", "Sports", "News", "Entertainment")
            "Movies" -> listOf("All Movies", "Action", "Comedy", "Drama", "Horror", "Sci-Fi")
            "Series" -> listOf("All Series", "Drama", "Comedy", "Action", "Thriller")
            else -> listOf()
        }
        
        // For simplicity, use a toast to show category options
        val categoryList = categories.joinToString(", ")
        showToast("Categories for $section: $categoryList")
        
        // Set the category key for filtering
        when (section) {
            "TV" -> tvCategoryKey = "all"
            "Movies" -> movieCategoryKey = "all"
            "Series" -> seriesCategoryKey = "all"
        }
        
        updateMainContent()
    }
    
    /**
     * Must run before updateMainContent, which writes into contentScrollView. Zero width with
     * weight 1 fills the row beside the 180 px sidebar.
     */
    private fun createMainContent(): ScrollView {
        contentScrollView = ScrollView(this)
        contentScrollView.layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        )
        
        updateMainContent()
        
        return contentScrollView
    }
    
    /**
     * Rebuilds the whole pane from scratch on every call, so focus and any text typed into the
     * settings fields are discarded. A section outside the five names adds nothing and leaves an
     * empty padded layout.
     */
    private fun updateMainContent() {
        val contentLayout = LinearLayout(this)
        contentLayout.orientation = LinearLayout.VERTICAL
        contentLayout.setPadding(20, 20, 20, 20)
        
        when (currentSection) {
            "TV" -> contentLayout.addView(createChannelGrid(getFilteredChannels()))
            "Movies" -> contentLayout.addView(createContentGrid(getFilteredMovies()))
            "Series" -> contentLayout.addView(createContentGrid(getFilteredSeries()))
            "Radio" -> contentLayout.addView(createRadioView())
            "Settings" -> contentLayout.addView(createSettingsView())
        }
        
        // A ScrollView accepts only one direct child, so the old content must be removed before
        // the new layout is added.
        contentScrollView.removeAllViews()
        contentScrollView.addView(contentLayout)
    }
    
    /**
     * Lays out cards in rows of four; a new row starts whenever the index is a multiple of 4. For
     * example, 10 channels start rows at indices 0, 4 and 8, and the last row holds two cards.
     */
    private fun createChannelGrid(channels: List<ChannelInfo>): LinearLayout {
        val grid = LinearLayout(this)
        grid.orientation = LinearLayout.VERTICAL
        
        var currentRow: LinearLayout? = null
        val columnsPerRow = 4
        
        for (i in channels.indices) {
            if (i % columnsPerRow == 0) {
                currentRow = LinearLayout(this)
                currentRow.orientation = LinearLayout.HORIZONTAL
                currentRow.setPadding(0, 0, 0, 12)
                grid.addView(currentRow)
            }
            
            val channelCard = createChannelCard(channels[i])
            // currentRow is never null here, because index 0 always creates a row first. Each
            // card's weight of 1 lets the cards in a short last row stretch; with two cards, each
            // takes half the width.
            currentRow?.addView(channelCard)
        }
        
        return grid
    }
    
    /**
     * Card height is a fixed 120 px, and the width comes from the row's equal weight split. The 10
     * px right margin spaces the cards, including after the last one in a row.
     */
    private fun createChannelCard(channel: ChannelInfo): LinearLayout {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.layoutParams = LinearLayout.LayoutParams(
            0,
            120,
            1.0f
        ).apply {
            setMargins(0, 0, 10, 0)
        }
        card.setBackgroundColor(Color.parseColor("#2A2A2A"))
        card.setPadding(8, 8, 8, 8)
        card.isFocusable = true
        card.isFocusableInTouchMode = true
        
        // Clicks go to selectChannel with this card's entry, which the closure captures.
        card.setOnClickListener {
            selectChannel(channel)
        }
        
        // Focus swaps the background between the highlight and default colours; the card itself
        // keeps no selection state.
        card.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                card.setBackgroundColor(Color.parseColor("#00B4D8"))
            } else {
                card.setBackgroundColor(Color.parseColor("#2A2A2A"))
            }
        }
        
        val icon = TextView(this)
        icon.text = "📺"
        icon.textSize = 16f
        icon.setTextColor(Color.WHITE)
        icon.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            30
        )
        icon.gravity = Gravity.CENTER
        card.addView(icon)
        
        val name = TextView(this)
        name.text = channel.name
        name.textSize = 10f
        name.setTextColor(Color.WHITE)
        name.gravity = Gravity.CENTER
        name.setPadding(0, 6, 0, 3)
        card.addView(name)
        
        val program = TextView(this)
        program.text = channel.currentProgram
        program.textSize = 8f
        program.setTextColor(Color.parseColor("#B0B0B0"))
        program.gravity = Gravity.CENTER
        // The program line is limited to two lines so long titles cannot push the card past its
        // fixed height.
        program.maxLines = 2
        card.addView(program)
        
        return card
    }
    
    /**
     * Uses the same row logic as the channel grid, but with five columns, for movies, series and
     * radio. For example, 8 radio stations give one row of five and one row of three.
     */
    private fun createContentGrid(items: List<ChannelInfo>): LinearLayout {
        val grid = LinearLayout(this)
        grid.orientation = LinearLayout.VERTICAL
        
        var currentRow: LinearLayout? = null
        val columnsPerRow = 5
        
        for (i in items.indices) {
            if (i % columnsPerRow == 0) {
                currentRow = LinearLayout(this)
                currentRow.orientation = LinearLayout.HORIZONTAL
                currentRow.setPadding(0, 0, 0, 12)
                grid.addView(currentRow)
            }
            
            val contentCard = createContentCard(items[i])
            currentRow?.addView(contentCard)
        }
        
        return grid
    }
    
    /**
     * A shorter card than the channel card, with only an icon and a name. Clicks also go to
     * selectChannel, so movie and series cards update the selection and status text too.
     */
    private fun createContentCard(item: ChannelInfo): LinearLayout {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.layoutParams = LinearLayout.LayoutParams(
            0,
            100,
            1.0f
        ).apply {
            setMargins(0, 0, 10, 0)
        }
        card.setBackgroundColor(Color.parseColor("#2A2A2A"))
        card.setPadding(6, 6, 6, 6)
        card.isFocusable = true
        card.isFocusableInTouchMode = true
        
        card.setOnClickListener {
            selectChannel(item)
        }
        
        card.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                card.setBackgroundColor(Color.parseColor("#00B4D8"))
            } else {
                card.setBackgroundColor(Color.parseColor("#2A2A2A"))
            }
        }
        
        val icon = TextView(this)
        // The icon depends on currentSection at build time, not on the item, so series cards fall
        // through to the default TV glyph.
        icon.text = when (currentSection) {
            "Movies" -> "🎬"
            "Radio" -> "🎵"
            else -> "📺"
        }
        icon.textSize = 14f
        icon.setTextColor(Color.WHITE)
        icon.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            25
        )
        icon.gravity = Gravity.CENTER
        card.addView(icon)
        
        val name = TextView(this)
        name.text = item.name
        name.textSize = 9f
        name.setTextColor(Color.WHITE)
        name.gravity = Gravity.CENTER
        name.setPadding(0, 6, 0, 0)
        name.maxLines = 2
        card.addView(name)
        
        return card
    }
    
    /**
     * Builds the radio entries on each call from a fixed name list. Each entry has an empty url,
     * so selecting one updates the status text and shows a toast but starts no playback.
     */
    private fun createRadioView(): LinearLayout {
        val radioView = LinearLayout(this)
        radioView.orientation = LinearLayout.VERTICAL
        radioView.setPadding(20, 20, 20, 20)
        
        val title = TextView(this)
        title.text = "Radio Stations"
        title.textSize = 20f
        title.setTextColor(Color.WHITE)
        title.setTypeface(null, android.graphics.Typeface.BOLD)
        title.setPadding(0, 0, 0, 20)
        radioView.addView(title)
        
        val radioStations = listOf(
            "BBC Radio 1", "BBC Radio 2", "Classic FM", "Heart FM", 
            "Capital FM", "Radio 5 Live", "TalkSport", "Absolute Radio"
        )
        
        val radioItems = ArrayList<ChannelInfo>()
        for (station in radioStations) {
            radioItems.add(ChannelInfo(station, "Live Radio", "radio", ""))
        }
        radioView.addView(createContentGrid(radioItems))
        
        return radioView
    }
    
    /**
     * The form is created anew on each rebuild, so the fields start empty even after a connect;
     * nothing copies the stored credentials back into them.
     */
    private fun createSettingsView(): LinearLayout {
        val settingsView = LinearLayout(this)
        settingsView.orientation = LinearLayout.VERTICAL
        settingsView.setPadding(20, 20, 20, 20)
        
        val title = TextView(this)
        title.text = "Xtreme Codes Configuration"
        title.textSize = 18f
        title.setTextColor(Color.WHITE)
        title.setTypeface(null, android.graphics.Typeface.BOLD)
        title.setPadding(0, 0, 0, 20)
        settingsView.addView(title)
        
        val hostLabel = TextView(this)
        hostLabel.text = "Server URL:"
        hostLabel.textSize = 14f
        hostLabel.setTextColor(Color.parseColor("#CCCCCC"))
        hostLabel.setPadding(0, 0, 0, 5)
        settingsView.addView(hostLabel)
        
        val hostInput = EditText(this)
        hostInput.hint = "http://your-server.com:8080"
        hostInput.textSize = 14f
        hostInput.setTextColor(Color.WHITE)
        hostInput.setHintTextColor(Color.parseColor("#888888"))
        hostInput.setBackgroundColor(Color.parseColor("#404040"))
        hostInput.setPadding(12, 10, 12, 10)
        val hostParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        hostParams.setMargins(0, 0, 0, 20)
        hostInput.layoutParams = hostParams
        settingsView.addView(hostInput)
        
        val userLabel = TextView(this)
        userLabel.text = "Username:"
        userLabel.textSize = 14f
        userLabel.setTextColor(Color.parseColor("#CCCCCC"))
        userLabel.setPadding(0, 0, 0, 5)
        settingsView.addView(userLabel)
        
        val userInput = EditText(this)
        userInput.hint = "Enter username"
        userInput.textSize = 14f
        userInput.setTextColor(Color.WHITE)
        userInput.setHintTextColor(Color.parseColor("#888888"))
        userInput.setBackgroundColor(Color.parseColor("#404040"))
        userInput.setPadding(12, 10, 12, 10)
        val userParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        userParams.setMargins(0, 0, 0, 20)
        userInput.layoutParams = userParams
        settingsView.addView(userInput)
        
        val passLabel = TextView(this)
        passLabel.text = "Password:"
        passLabel.textSize = 14f
        passLabel.setTextColor(Color.parseColor("#CCCCCC"))
        passLabel.setPadding(0, 0, 0, 5)
        settingsView.addView(passLabel)
        
        val passInput = EditText(this)
        passInput.hint = "Enter password"
        // The password variation masks the typed characters.
        passInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passInput.textSize = 14f
        passInput.setTextColor(Color.WHITE)
        passInput.setHintTextColor(Color.parseColor("#888888"))
        passInput.setBackgroundColor(Color.parseColor("#404040"))
        passInput.setPadding(12, 10, 12, 10)
        val passParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        passParams.setMargins(0, 0, 0, 20)
        passInput.layoutParams = passParams
        settingsView.addView(passInput)
        
        val connectButton = Button(this)
        connectButton.text = "Connect to Xtreme Codes"
        connectButton.textSize = 14f
        connectButton.setTextColor(Color.WHITE)
        connectButton.setBackgroundColor(Color.parseColor("#00B4D8"))
        connectButton.setPadding(20, 15, 20, 15)
        
        // The values are read at click time and copied into the fields before the connect call,
        // which checks them and builds its request from them.
        connectButton.setOnClickListener {
            xcHost = hostInput.text.toString()
            xcUser = userInput.text.toString()
            xcPass = passInput.text.toString()
            connectToXtreamCodes()
        }
        
        settingsView.addView(connectButton)
        
        return settingsView
    }
    
    // Filtering functions
    private fun getFilteredChannels(): List<ChannelInfo> {
        // Returns the backing list itself when no filter applies, and a new filtered list
        // otherwise. For example, key "news" yields three of the sample channels.
        return if (tvCategoryKey != null && tvCategoryKey != "all") {
            // Apply category filter
            xcChannels.filter { channel ->
                channel.category == tvCategoryKey
            }
        } else {
            xcChannels
        }
    }
    
    private fun getFilteredMovies(): List<ChannelInfo> {
        // Same rule as getFilteredChannels: null or "all" returns xcMovies itself, and any other
        // key keeps only exact category matches.
        return if (movieCategoryKey != null && movieCategoryKey != "all") {
            xcMovies.filter { movie ->
                movie.category == movieCategoryKey
            }
        } else {
            xcMovies
        }
    }
    
    private fun getFilteredSeries(): List<ChannelInfo> {
        // Same rule applied to xcSeries; with the sample data, key "comedy" keeps two entries.
        return if (seriesCategoryKey != null && seriesCategoryKey != "all") {
            xcSeries.filter { series ->
                series.category == seriesCategoryKey
            }
        } else {
            xcSeries
        }
    }
    
    // Event handlers
    private fun selectMenuItem(selectedItem: View) {
        // Clears the highlight from every TextView sibling, then highlights the clicked item, so
        // exactly one sidebar entry is marked after a click. A view whose parent is not a
        // LinearLayout skips the reset but is still highlighted.
        val sidebar = selectedItem.parent as? LinearLayout
        sidebar?.let { layout ->
            for (i in 0 until layout.childCount) {
                val child = layout.getChildAt(i)
                if (child is TextView) {
                    child.setBackgroundColor(Color.TRANSPARENT)
                    child.setTextColor(Color.parseColor("#CCCCCC"))
                }
            }
        }
        
        // Highlight selected item
        (selectedItem as? TextView)?.let {
            it.setBackgroundColor(Color.parseColor("#2A5A8A"))
            it.setTextColor(Color.WHITE)
        }
    }
    
    /**
     * Stores the choice, tries playback, then patches the status text in place. Calling
     * createTopBar instead would create a new preview player and reassign previewVideo.
     */
    private fun selectChannel(channel: ChannelInfo) {
        selectedChannel = channel
        
        // Try to play the channel if URL is provided
        if (channel.url.isNotEmpty()) {
            // Exceptions thrown while setting the URI or starting playback are caught and shown as
            // a toast. An empty url skips playback entirely.
            try {
                previewVideo.setVideoURI(Uri.parse(channel.url))
                previewVideo.start()
            } catch (e: Exception) {
                showToast("Error playing channel")
            }
        }
        
        // Update channel info in top bar
        val contentRoot = findViewById<ViewGroup>(android.R.id.content)
        // Walks from the content root to root layout child 0 (the top bar) and then to its child 1
        // (the status text). The as? casts turn this into a no-op if that order changes.
        val rootLayout = contentRoot?.getChildAt(0) as? LinearLayout
        val topBar = rootLayout?.getChildAt(0)
        (topBar as? LinearLayout)?.let {
            val infoText = it.getChildAt(1) as? TextView
            infoText?.text = "${channel.name} - ${channel.currentProgram}"
        }
        
        // Show toast
        showToast("Selected: ${channel.name}")
    }
    
    /**
     * Requires all three values to be non-blank; otherwise it shows an error and returns before
     * any thread starts.
     */
    private fun connectToXtreamCodes() {
        if (xcHost.isBlank() || xcUser.isBlank() || xcPass.isBlank()) {
            showToast(getString(R.string.error_enter_credentials))
            return
        }
        showToast("Connecting to Xtreme Codes...")
        // The main screen's loader reads the account and its lists; failures keep the current lists.
        Thread {
            // Runs off the main thread. runCatching captures any thrown exception so it can be
            // reported on the UI thread, and the values are trimmed only for this request.
            val result = runCatching { ProviderCatalogue.load(PlaylistProfile("", "", xcHost.trim(), xcUser.trim(), xcPass.trim(), "ts", "", "", "")) }
            // The list fields are replaced on the UI thread, where all other reads of them happen.
            // The visible grid shows the new lists the next time updateMainContent runs.
            runOnUiThread {
                result.onSuccess { c ->
                    val now = System.currentTimeMillis()
                    // Each live stream becomes an entry whose program text is the title airing at
                    // the current time, or "Live" when none is found. Its category is resolved
                    // from the live category list.
                    xcChannels = c.liveStreams.map { ChannelInfo(it.name, c.currentProgramme(it, now)?.title ?: "Live", c.categoryName(c.liveCategories, it.category_id), c.liveUrl(it)) }.toMutableList()
                    xcMovies = c.vodStreams.map { ChannelInfo(it.name, "Movie", c.categoryName(c.vodCategories, it.category_id), c.movieUrl(it)) }.toMutableList()
                    xcSeries = c.series.map { ChannelInfo(it.name, "Series", c.categoryName(c.seriesCategories, it.category_id), "series://${it.series_id}") }.toMutableList()
                    showToast("Connected successfully!")
                }.onFailure {
                    // I/O failures show the connection message, and any other failure shows the
                    // unavailable message.
                    showToast(getString(if (it is java.io.IOException) R.string.check_connection else R.string.settings_playlists_unavailable_message))
                }
            }
        }.start()
    }
    
    /**
     * Replaces all three lists with fixed entries whose categories are lowercase keys. Movies and
     * series have empty urls, so only the channel entries attempt playback when selected.
     */
    private fun loadSampleData() {
        // Sample TV channels
        xcChannels = mutableListOf(
            ChannelInfo("BBC One", "BBC News", "uk", "http://example.com/bbc.m3u8"),
            ChannelInfo("ITV", "The Chase", "uk", "http://example.com/itv.m3u8"),
            ChannelInfo("Channel 4", "Hollyoaks", "uk", "http://example.com/c4.m3u8"),
            ChannelInfo("Sky News", "Live News", "news", "http://example.com/sky.m3u8"),
            ChannelInfo("ESPN", "Sports Center", "sports", "http://example.com/espn.m3u8"),
            ChannelInfo("CNN", "Breaking News", "news", "http://example.com/cnn.m3u8"),
            ChannelInfo("Discovery", "Planet Earth", "entertainment", "http://example.com/discovery.m3u8"),
            ChannelInfo("Fox News", "The Five", "news", "http://example.com/fox.m3u8"),
            ChannelInfo("Eurosport", "Live Sports", "sports", "http://example.com/eurosport.m3u8"),
            ChannelInfo("Cartoon Network", "Tom & Jerry", "kids", "http://example.com/cartoon.m3u8")
        )
        
        // Sample movies
        xcMovies = mutableListOf(
            ChannelInfo("The Matrix", "Action Movie", "action", ""),
            ChannelInfo("Inception", "Sci-Fi Movie", "action", ""),
            ChannelInfo("The Dark Knight", "Batman Movie", "action", ""),
            ChannelInfo("Comedy Central", "Stand-up Comedy", "comedy", ""),
            ChannelInfo("Drama Channel", "Drama Movies", "drama", "")
        )
        
        // Sample series
        xcSeries = mutableListOf(
            ChannelInfo("Breaking Bad", "Crime Drama", "drama", ""),
            ChannelInfo("Game of Thrones", "Fantasy Series", "drama", ""),
            ChannelInfo("The Office", "Comedy Series", "comedy", ""),
            ChannelInfo("Friends", "Sitcom", "comedy", "")
        )
    }
    
    /**
     * Uses the short duration. Every caller runs on the main thread, either from a click handler
     * or from the runOnUiThread callback.
     */
    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
