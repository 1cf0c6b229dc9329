/*
 * Drives the main TV screen: a section switcher over a live guide, movie and series grids, search,
 * recordings and settings, all fed from one ProviderCatalogue per playlist profile. onCreate binds
 * views and adapters, then connects the stored active profile or opens settings. connect loads the
 * catalogue off the UI thread and, on success, clears both caches and shows the live section.
 * Guide rows and grid items are memoized in guideCache and vodCache, so each change to favourites,
 * reminders, recordings, channel order or My List clears the matching cache. Player and detail
 * screens get their input through static fields set before startActivity.
 */
package com.pelnotra.iptv.ui.main

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelnotra.iptv.R
import com.pelnotra.iptv.billing.PremiumAccessManager
import com.pelnotra.iptv.billing.PremiumAccessManagerFactory
import com.pelnotra.iptv.ui.player.PlayerActivity
import com.pelnotra.iptv.ui.premium.GuideScrollSyncListener
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Several fields and functions here are public rather than private; the listener, watcher and
 * runnable objects built in onCreate and refreshGuide are given this activity as an argument.
 */
class FinalTVActivity : AppCompatActivity() {

    /**
     * The screens showSection can switch to; LIVE and SEARCH share the guide panel, and MOVIES,
     * SHOWS and SEARCH share the VOD grid, which is why SEARCH refreshes both.
     */
    enum class Section { LIVE, MOVIES, SHOWS, SEARCH, RECORDINGS, SETTINGS }

    // Field names follow the provider's player_api.php JSON.
    data class XcCategory(val category_id: String = "", val category_name: String = "")

    /**
     * tv_archive equal to 1 marks a channel with catch-up, and tv_archive_duration is counted in
     * days, because isCatchup multiplies it by DAY_MS.
     */
    data class XcStream(
        val stream_id: Int = 0,
        val name: String = "",
        val stream_icon: String? = null,
        val epg_channel_id: String? = null,
        val category_id: String? = null,
        val tv_archive: Int = 0,
        val tv_archive_duration: Int = 0,
        val direct_source: String? = null
    )

    /**
     * Only the first backdrop_path entry is used, as the backdrop of the grid item built in
     * buildVodItems.
     */
    data class XcVodStream(
        val stream_id: Int = 0,
        val name: String = "",
        val stream_icon: String? = null,
        val rating: String? = null,
        val category_id: String? = null,
        val container_extension: String? = null,
        val genre: String? = null,
        val plot: String? = null,
        val backdrop_path: List<String>? = null
    )

    data class XcSeries(
        val series_id: Int = 0,
        val name: String = "",
        val cover: String? = null,
        val plot: String? = null,
        val genre: String? = null,
        val rating: String? = null,
        val category_id: String? = null,
        val backdrop_path: List<String>? = null
    )

    /**
     * One saved reminder. key is reminderKey(streamUrl, startTimeMs), and toggleReminder removes
     * by key before it would add, so a programme has at most one entry; reminders() drops entries
     * whose endTimeMs has passed each time it reads the list.
     */
    data class ProgrammeReminderEntry(
        val key: String = "",
        val channelName: String = "",
        val programmeTitle: String = "",
        val streamUrl: String = "",
        val logoUrl: String? = null,
        val startTimeMs: Long = 0L,
        val endTimeMs: Long = 0L
    )

    lateinit var categoryList: RecyclerView
    lateinit var guideChannelList: RecyclerView
    lateinit var guideList: RecyclerView
    lateinit var guideAdapter: GuideChannelAdapter
    lateinit var guideMetaAdapter: GuideChannelMetaAdapter
    private lateinit var guideScroll: HorizontalScrollView
    private lateinit var nowLine: NowLineBodyView
    private lateinit var nowLineHeader: NowLineHeaderView
    private lateinit var previewPlayerView: PlayerView
    private lateinit var guideContent: View
    private lateinit var vodContent: View
    private lateinit var vodSearchBarContainer: View
    private lateinit var recordingsPanel: View
    private lateinit var settingsPanel: View
    private lateinit var searchBarContainer: View
    private lateinit var searchInput: BackAwareEditText
    private lateinit var searchProgressBar: ProgressBar
    private lateinit var searchProgressText: TextView
    private lateinit var vodGrid: RecyclerView
    private lateinit var vodSearchInput: EditText
    private lateinit var vodSortIcon: TextView
    private lateinit var vodEmptyState: TextView
    private lateinit var sourceNameInput: EditText
    private lateinit var hostInput: EditText
    private lateinit var userInput: EditText
    private lateinit var passInput: EditText
    private lateinit var m3uUrlInput: EditText
    private lateinit var epgUrlInput: EditText
    private lateinit var extraEpgUrlInput: EditText
    private lateinit var playlistStatus: TextView
    private lateinit var accountStatusLabel: TextView
    private lateinit var updateBannerText: TextView
    private lateinit var subscriptionPlaylistCards: RecyclerView
    private lateinit var recordingsList: RecyclerView
    private lateinit var remindersListView: RecyclerView
    private lateinit var recordingStorageInfo: TextView
    private lateinit var recordingFolderValue: TextView
    private lateinit var sidebarOverlay: View
    private lateinit var sidebarTitle: TextView
    private lateinit var sidebarList: RecyclerView
    private lateinit var reminderOverlay: View
    private lateinit var reminderOverlayTitle: TextView
    private lateinit var reminderOverlayText: TextView

    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var vodAdapter: VodGridAdapter
    private lateinit var reminderAdapter: ReminderListAdapter
    private lateinit var recordingAdapter: RecordingListAdapter

    /**
     * Incremented by each refreshGuide just before a new GuideStagedRunnable is started with the
     * new value.
     */
    var guideGeneration = 0
    /**
     * Pending staged-guide step; refreshGuide and onDestroy remove it from guideStageHandler, so a
     * queued step does not run after the rows change or the screen is gone.
     */
    var guideStageRunnable: Runnable? = null
    val guideStageHandler = Handler(Looper.getMainLooper())
    /**
     * Chunk count and delay handed to GuideStagedRunnable; 16 ms is roughly one frame at 60 Hz.
     */
    val GUIDE_STAGE_CHUNK_COUNT = 12
    val GUIDE_STAGE_DELAY_MS = 16L
    var syncingScrollPosition = false
    var currentSection = Section.LIVE
    var searchQuery = ""
    /**
     * Keyed by section, live category and query, as built in refreshGuide. Cleared when a new
     * catalogue loads and whenever a favourite, reminder, recording or the channel order changes,
     * since rows carry those marks and numbers.
     */
    val guideCache = HashMap<String, List<GuideChannel>>()
    /**
     * Keyed by section, that section's category, query and sort mode; cleared when a new catalogue
     * loads, when My List changes and when the active profile is deleted.
     */
    val vodCache = HashMap<String, List<ChannelData>>()

    /**
     * Null until connect succeeds, and null again after the active profile is deleted; each
     * builder returns an empty list while it is null. guideChannel asserts it non-null, so it is
     * only called from builders that checked first.
     */
    private var catalogue: ProviderCatalogue? = null
    /**
     * The rows last shown in the guide, header rows included; the auto-switch broadcast,
     * playChannel, toggleFavorite and showProgrammeMenu look channels and positions up here.
     */
    private var guideRows: List<GuideChannel> = emptyList()
    /**
     * Category name remembered per section; refreshCategories replaces a name that no longer
     * exists in the list with the first entry.
     */
    private val selectedCategory = HashMap<Section, String>()
    /**
     * Selects the comparator in vodComparator and the label in stepVodSort; stepVodSort cycles it
     * 0, 1, 2, 3 and back to 0.
     */
    private var vodSortMode = 0
    /**
     * Read by the guide adapter through isFixedCursorMode and mirrored onto both now-line views by
     * toggleTimelineLock.
     */
    private var timelineLocked = false
    /**
     * Built on the first preview and released in onStop, so the first preview after returning to
     * the screen builds a new player.
     */
    private var previewPlayer: ExoPlayer? = null
    /**
     * Holds NO_OP until onCreate replaces it with the Amazon manager.
     */
    private var premiumManager: PremiumAccessManager = PremiumAccessManager.NO_OP
    /**
     * Lazy because getSharedPreferences needs the activity's context, which is not attached yet
     * while fields are initialised.
     */
    private val prefs by lazy { getSharedPreferences("xc_prefs", MODE_PRIVATE) }
    private val gson = Gson()

    /**
     * Registered in onCreate and unregistered in onDestroy; it touches views, so it relies on
     * onCreate having bound them before registration.
     */
    private val mainReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ProgramReminderReceiver.ACTION_SHOW_REMINDER_OVERLAY -> {
                    reminderOverlayTitle.text = intent.getStringExtra(ProgramReminderReceiver.EXTRA_OVERLAY_TITLE)
                    reminderOverlayText.text = intent.getStringExtra(ProgramReminderReceiver.EXTRA_OVERLAY_TEXT)
                    reminderOverlay.visibility = View.VISIBLE
                }
                ProgramReminderReceiver.ACTION_DISMISS_REMINDER_OVERLAY -> reminderOverlay.visibility = View.GONE
                ProgramReminderReceiver.ACTION_AUTO_SWITCH -> {
                    reminderOverlay.visibility = View.GONE
                    // Switches only when the reminded stream is among the current guide rows;
                    // otherwise the overlay just closes.
                    guideRows.firstOrNull { it.streamUrl == intent.getStringExtra(ProgramReminderReceiver.EXTRA_STREAM_URL) }
                        ?.let { preview(it) }
                }
                APP_ACTION_UPDATE_INSTALL_EVENT -> {
                    // The version name from the broadcast is formatted into the update title and
                    // the banner is shown; nothing here hides it again.
                    updateBannerText.text = getString(R.string.update_available_title, intent.getStringExtra(EXTRA_UPDATE_VERSION_NAME))
                    updateBannerText.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_final_tv)

        // Every lateinit view is bound here before any adapter callback, listener or refresh below
        // can use it.
        categoryList = findViewById(R.id.categoryList)
        guideChannelList = findViewById(R.id.guideChannelList)
        guideList = findViewById(R.id.guideList)
        guideScroll = findViewById(R.id.guideScroll)
        nowLine = findViewById(R.id.nowLine)
        nowLineHeader = findViewById(R.id.nowLineHeader)
        previewPlayerView = findViewById(R.id.previewPlayerView)
        guideContent = findViewById(R.id.guideContent)
        vodContent = findViewById(R.id.vodContent)
        vodSearchBarContainer = findViewById(R.id.vodSearchBarContainer)
        recordingsPanel = findViewById(R.id.recordingsPanel)
        settingsPanel = findViewById(R.id.settingsPanel)
        searchBarContainer = findViewById(R.id.searchBarContainer)
        searchInput = findViewById(R.id.searchInput)
        searchProgressBar = findViewById(R.id.searchProgressBar)
        searchProgressText = findViewById(R.id.searchProgressText)
        vodGrid = findViewById(R.id.vodGrid)
        vodSearchInput = findViewById(R.id.vodSearchInput)
        vodSortIcon = findViewById(R.id.vodSortIcon)
        vodEmptyState = findViewById(R.id.vodEmptyState)
        sourceNameInput = findViewById(R.id.sourceNameInput)
        hostInput = findViewById(R.id.hostInput)
        userInput = findViewById(R.id.userInput)
        passInput = findViewById(R.id.passInput)
        m3uUrlInput = findViewById(R.id.m3uUrlInput)
        epgUrlInput = findViewById(R.id.epgUrlInput)
        extraEpgUrlInput = findViewById(R.id.extraEpgUrlInput)
        playlistStatus = findViewById(R.id.playlistStatus)
        accountStatusLabel = findViewById(R.id.accountStatusLabel)
        updateBannerText = findViewById(R.id.aboutUpdateBannerText)
        subscriptionPlaylistCards = findViewById(R.id.subscriptionPlaylistCards)
        recordingsList = findViewById(R.id.recordingsList)
        remindersListView = findViewById(R.id.remindersListView)
        recordingStorageInfo = findViewById(R.id.recordingStorageInfo)
        recordingFolderValue = findViewById(R.id.recordingFolderValue)
        sidebarOverlay = findViewById(R.id.sidebarOverlay)
        sidebarTitle = findViewById(R.id.sidebarChannelName)
        sidebarList = findViewById(R.id.sidebarList)
        reminderOverlay = findViewById(R.id.reminderOverlay)
        reminderOverlayTitle = findViewById(R.id.reminderOverlayTitle)
        reminderOverlayText = findViewById(R.id.reminderOverlayText)

        // Picking a category stores it per section and refreshes the guide or the grid through
        // selectCategory.
        categoryAdapter = CategoryAdapter(onSelected = { selectCategory(it) })
        categoryList.layoutManager = LinearLayoutManager(this)
        categoryList.adapter = categoryAdapter

        // Focusing a channel row starts its preview, so moving through the list switches the
        // preview stream.
        guideMetaAdapter = GuideChannelMetaAdapter(
            onChannelFocused = { preview(it) },
            onChannelPlay = { onChannelPlay(it) },
            onFavoriteToggle = { toggleFavorite(it) }
        )
        // Focusing a timeline row also previews it; isFixedCursorMode reads timelineLocked on each
        // call, so toggling the lock needs no adapter rebuild.
        guideAdapter = GuideChannelAdapter(
            onProgramClick = { ch, slot -> onProgramClick(ch, slot) },
            onProgramLongClick = { ch, slot -> showProgrammeMenu(ch, slot) },
            onTimelineFocused = { preview(it) },
            onSlotFocused = { _, _ -> },
            onTimelineLockToggleRequested = { toggleTimelineLock() },
            isFixedCursorMode = { timelineLocked }
        )
        guideChannelList.layoutManager = LinearLayoutManager(this)
        guideChannelList.adapter = guideMetaAdapter
        guideList.layoutManager = LinearLayoutManager(this)
        guideList.adapter = guideAdapter
        // The guide list is as wide as the whole EPG window, one guide_timeline_width per day;
        // updateNowLine maps time to x with the same width.
        guideList.layoutParams = guideList.layoutParams.apply { width = timelineWidthPx() }
        // Keeps the channel column and timeline list scrolling together; the two BooleanRef flags
        // are fresh for this listener.
        guideList.addOnScrollListener(GuideScrollSyncListener(Ref.BooleanRef(), this, Ref.BooleanRef()))

        // isInMyList reads the My List set from preferences on each call.
        vodAdapter = VodGridAdapter(
            onItemFocused = { _, _ -> },
            onItemClicked = { openDetails(it) },
            onItemLongClick = { toggleMyList(it) },
            isInMyList = { myList().contains(myListKey(it)) }
        )
        // Five columns per row.
        vodGrid.layoutManager = GridLayoutManager(this, 5)
        vodGrid.adapter = vodAdapter

        // Clicking a reminder plays just that channel as a one-item list at index 0; a long press
        // looks the entry up by key and toggles it, which removes an existing reminder.
        reminderAdapter = ReminderListAdapter(
            onItemClick = { startPlayer(listOf(PlayerChannel(it.channelName, it.programmeTitle, it.streamUrl, it.logoUrl, "", "", 0, emptyList())), 0) },
            onItemLongClick = { item -> reminders().firstOrNull { it.key == item.key }?.let { toggleReminder(it) } }
        )
        remindersListView.layoutManager = LinearLayoutManager(this)
        remindersListView.adapter = reminderAdapter
        // Clicks go to onRecordingClick, whose action depends on the entry's status.
        recordingAdapter = RecordingListAdapter(this) { onRecordingClick(it) }
        recordingsList.layoutManager = LinearLayoutManager(this)
        recordingsList.adapter = recordingAdapter
        // Playlist cards scroll horizontally.
        subscriptionPlaylistCards.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        sidebarList.layoutManager = LinearLayoutManager(this)

        findViewById<View>(R.id.navTv).setOnClickListener { showSection(Section.LIVE) }
        findViewById<View>(R.id.navMovies).setOnClickListener { showSection(Section.MOVIES) }
        findViewById<View>(R.id.navShows).setOnClickListener { showSection(Section.SHOWS) }
        findViewById<View>(R.id.navSearch).setOnClickListener { showSection(Section.SEARCH) }
        findViewById<View>(R.id.navRecordings).setOnClickListener { showSection(Section.RECORDINGS) }
        findViewById<View>(R.id.navSettings).setOnClickListener { showSection(Section.SETTINGS) }
        findViewById<View>(R.id.connectButton).setOnClickListener { onConnectClicked() }
        findViewById<View>(R.id.managePlaylistsButton).setOnClickListener { showProfiles() }
        findViewById<View>(R.id.reorderChannelsButton).setOnClickListener { showChannelOrder() }
        findViewById<View>(R.id.activatePremiumButton).setOnClickListener { premiumManager.startPurchaseFlow() }
        findViewById<View>(R.id.selectRecordingFolderButton).setOnClickListener { stepRecordingFolder() }
        vodSortIcon.setOnClickListener { stepVodSort() }

        // The search watcher posts on a main-looper Handler; its ObjectRef starts empty.
        searchInput.addTextChangedListener(SearchTextWatcher(Ref.ObjectRef(), this, Handler(Looper.getMainLooper())))
        // Back pressed from the keyboard moves focus off the search field onto the Search nav
        // item.
        searchInput.onBackPressedFromIme = { searchInput.clearFocus(); findViewById<View>(R.id.navSearch).requestFocus(); true }
        vodSearchInput.addTextChangedListener(VodSearchTextWatcher(Ref.ObjectRef(), Handler(Looper.getMainLooper()), this))

        // Purchase errors are shown as long toasts; state changes are saved and shown by
        // onPremiumStateChanged.
        premiumManager = PremiumAccessManagerFactory.createAmazonManager(
            this,
            getString(R.string.amazon_iap_premium_sku),
            { paid -> onPremiumStateChanged(paid) },
            { message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
        )

        // The four actions mainReceiver handles; anything else is never delivered to it.
        val filter = IntentFilter().apply {
            addAction(ProgramReminderReceiver.ACTION_SHOW_REMINDER_OVERLAY)
            addAction(ProgramReminderReceiver.ACTION_DISMISS_REMINDER_OVERLAY)
            addAction(ProgramReminderReceiver.ACTION_AUTO_SWITCH)
            addAction(APP_ACTION_UPDATE_INSTALL_EVENT)
        }
        // From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED through
        // NewerApiCalls, so other apps cannot send it these actions; older versions use the plain
        // registerReceiver overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NewerApiCalls.registerMainReceiver(this, mainReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mainReceiver, filter)
        }

        // Must come before showSection, because the guide build below reads
        // RecordingManager.recordingsList for recording marks.
        RecordingManager.init(this)
        // The active profile is found by the stored id; if none matches, the settings panel opens
        // instead.
        val active = profiles().firstOrNull { it.id == prefs.getString(KEY_ACTIVE_PROFILE, "") }
        if (active != null) {
            fillSourceForm(active)
            // The live section is shown before the catalogue loads, so the guide first shows no
            // rows; connect clears the caches and shows LIVE again when loading succeeds.
            showSection(Section.LIVE)
            connect(active)
        } else {
            showSection(Section.SETTINGS)
        }
        // Attached after the form is filled, so only the user's typing saves.
        epgUrlInput.addTextChangedListener(InlineInputTextWatcher({ v -> updateActiveProfile { it.copy(epgUrl = v) } }, epgUrlInput))
        // Each keystroke rewrites the whole saved profile list with the new EPG value on the
        // active profile.
        extraEpgUrlInput.addTextChangedListener(InlineInputTextWatcher({ v -> updateActiveProfile { it.copy(extraEpgUrl = v) } }, extraEpgUrlInput))
    }

    /**
     * Premium state is refreshed on every resume, and the recordings list only when that section
     * is visible, since recordings can change while another screen is open.
     */
    override fun onResume() {
        super.onResume()
        premiumManager.refreshEntitlement()
        if (currentSection == Section.RECORDINGS) refreshRecordings()
    }

    /**
     * Clearing playingStreamUrl stops preview() from skipping the last channel, so focusing it
     * again after returning builds a new player for it.
     */
    override fun onStop() {
        super.onStop()
        previewPlayer?.release()
        previewPlayer = null
        guideMetaAdapter.playingStreamUrl = ""
    }

    /**
     * Removes any queued staged-guide step so it does not run after the activity is destroyed.
     */
    override fun onDestroy() {
        unregisterReceiver(mainReceiver)
        premiumManager.destroy()
        guideStageRunnable?.let { guideStageHandler.removeCallbacks(it) }
        super.onDestroy()
    }

    /**
     * Back first closes the sidebar overlay; only when it is hidden does the key reach the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && sidebarOverlay.visibility == View.VISIBLE) {
            sidebarOverlay.visibility = View.GONE
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // ── Sections and categories ──

    private fun showSection(section: Section) {
        // Switching sections always clears the search query and both search fields.
        currentSection = section
        searchQuery = ""
        // setText fires the search watchers, so each field is cleared only when it has text.
        if (!searchInput.text.isNullOrEmpty()) searchInput.setText("")
        if (!vodSearchInput.text.isNullOrEmpty()) vodSearchInput.setText("")
        hideSearchLoadingIndicator()
        sidebarOverlay.visibility = View.GONE
        // Only LIVE, MOVIES and SHOWS show the category column.
        val browsing = section == Section.LIVE || section == Section.MOVIES || section == Section.SHOWS
        categoryList.visibility = if (browsing) View.VISIBLE else View.GONE
        searchBarContainer.visibility = if (section == Section.SEARCH) View.VISIBLE else View.GONE
        guideContent.visibility = if (section == Section.LIVE || section == Section.SEARCH) View.VISIBLE else View.GONE
        vodContent.visibility = if (section == Section.MOVIES || section == Section.SHOWS || section == Section.SEARCH) View.VISIBLE else View.GONE
        // The VOD grid's own search bar is hidden only in SEARCH, where the shared search bar
        // above is used instead.
        vodSearchBarContainer.visibility = if (section == Section.SEARCH) View.GONE else View.VISIBLE
        recordingsPanel.visibility = if (section == Section.RECORDINGS) View.VISIBLE else View.GONE
        settingsPanel.visibility = if (section == Section.SETTINGS) View.VISIBLE else View.GONE
        // Each section refreshes only what it shows; SEARCH builds both guide rows and grid items
        // for the same query.
        when (section) {
            Section.LIVE -> { refreshCategories(); refreshGuide() }
            Section.MOVIES, Section.SHOWS -> { refreshCategories(); refreshVodGrid() }
            Section.SEARCH -> { refreshGuide(); refreshVodGrid(); searchInput.requestFocus() }
            Section.RECORDINGS -> refreshRecordings()
            Section.SETTINGS -> refreshSettings()
        }
    }

    /**
     * Two fixed entries come first, then the provider's category names; the else branch serves
     * SHOWS and any other section that asks.
     */
    private fun categoryNames(section: Section): List<String> {
        val c = catalogue
        return when (section) {
            Section.LIVE -> listOf(getString(R.string.all_channels), getString(R.string.favorites)) + c?.liveCategories.orEmpty().map { it.category_name }
            Section.MOVIES -> listOf(getString(R.string.all_movies), getString(R.string.nav_my_list)) + c?.vodCategories.orEmpty().map { it.category_name }
            else -> listOf(getString(R.string.all_series), getString(R.string.nav_my_list)) + c?.seriesCategories.orEmpty().map { it.category_name }
        }
    }

    private fun refreshCategories() {
        val names = categoryNames(currentSection)
        // names always holds the two fixed entries, so first() always finds one when the stored
        // name is missing or gone.
        val selected = selectedCategory[currentSection]?.takeIf { it in names } ?: names.first()
        selectedCategory[currentSection] = selected
        categoryAdapter.updateItems(names, selected)
        // The selected entry's index is handed to a CategoryAttachListener on the list.
        categoryList.addOnChildAttachStateChangeListener(CategoryAttachListener(this, names.indexOf(selected)))
    }

    /**
     * Live selections force focus to the first guide row; movie and series selections only rebuild
     * the grid.
     */
    private fun selectCategory(name: String) {
        selectedCategory[currentSection] = name
        categoryAdapter.updateItems(categoryNames(currentSection), name)
        if (currentSection == Section.LIVE) {
            refreshGuide()
            focusGuideFirstItem(true, 0)
        } else {
            refreshVodGrid()
        }
    }

    // ── Signing in ──

    private fun profiles(): List<PlaylistProfile> =
        gson.fromJson<List<PlaylistProfile>>(prefs.getString(KEY_PROFILES, null) ?: "[]", object : TypeToken<List<PlaylistProfile>>() {}.type)

    /**
     * The whole list is stored as one JSON string under KEY_PROFILES; a missing key reads back as
     * an empty list in profiles().
     */
    private fun saveProfiles(list: List<PlaylistProfile>) {
        prefs.edit().putString(KEY_PROFILES, gson.toJson(list)).apply()
    }

    /**
     * Maps every profile and changes only the one whose id matches the stored active id; with no
     * match the list is saved unchanged.
     */
    private fun updateActiveProfile(change: (PlaylistProfile) -> PlaylistProfile) {
        val activeId = prefs.getString(KEY_ACTIVE_PROFILE, "")
        saveProfiles(profiles().map { if (it.id == activeId) change(it) else it })
    }

    /**
     * Setting these fields fires any text watchers attached to them, which is why onCreate
     * attaches the EPG watchers only after the first fill.
     */
    private fun fillSourceForm(p: PlaylistProfile) {
        sourceNameInput.setText(p.name)
        hostInput.setText(p.host)
        userInput.setText(p.user)
        passInput.setText(p.pass)
        m3uUrlInput.setText(p.m3uUrl)
        epgUrlInput.setText(p.epgUrl)
        extraEpgUrlInput.setText(p.extraEpgUrl)
    }

    /**
     * An M3U URL alone is enough; without one, host, user and password must all be filled. For
     * example host and user with an empty password and no M3U URL is rejected.
     */
    private fun onConnectClicked() {
        val host = hostInput.text.toString().trim()
        val user = userInput.text.toString().trim()
        val pass = passInput.text.toString().trim()
        val m3u = m3uUrlInput.text.toString().trim()
        if (m3u.isBlank() && (host.isBlank() || user.isBlank() || pass.isBlank())) {
            showStatus(getString(R.string.error_enter_credentials))
            return
        }
        val all = profiles()
        // A profile is matched by host, user and M3U URL, not password, so a changed password
        // updates the existing profile and keeps its id and output format.
        val existing = all.firstOrNull { it.host == host && it.user == user && it.m3uUrl == m3u }
        // New profiles take the current time in milliseconds as their id.
        val profile = PlaylistProfile(
            id = existing?.id ?: System.currentTimeMillis().toString(),
            name = sourceNameInput.text.toString().trim().ifBlank { host.ifBlank { m3u } },
            host = host, user = user, pass = pass, outputFormat = existing?.outputFormat ?: "ts", m3uUrl = m3u,
            epgUrl = epgUrlInput.text.toString().trim(), extraEpgUrl = extraEpgUrlInput.text.toString().trim()
        )
        // The new or updated profile is moved to the end of the saved list.
        saveProfiles(all.filter { it.id != profile.id } + profile)
        prefs.edit().putString(KEY_ACTIVE_PROFILE, profile.id).apply()
        connect(profile)
    }

    /**
     * Credentials are copied into the detail screens' static fields before loading, so those
     * screens use the profile that was connected last.
     */
    private fun connect(p: PlaylistProfile) {
        MovieDetailActivity.xcHost = p.host
        MovieDetailActivity.xcUser = p.user
        MovieDetailActivity.xcPass = p.pass
        SeriesDetailActivity.xcHost = p.host
        SeriesDetailActivity.xcUser = p.user
        SeriesDetailActivity.xcPass = p.pass
        SeriesDetailActivity.xcOutputFormat = p.outputFormat
        playlistStatus.text = getString(R.string.status_connecting)
        // The catalogue loads on a new thread; the result is handed back with runOnUiThread
        // because views and caches are touched only on the UI thread.
        Thread {
            val result = runCatching { ProviderCatalogue.load(p) }
            runOnUiThread {
                // A result arriving after the activity is finishing or destroyed is dropped.
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.onSuccess { c ->
                    catalogue = c
                    // The account expiry is stored per profile id; refreshSettings reads it as
                    // seconds since the epoch.
                    prefs.edit().putString(KEY_EXPIRY_PREFIX + p.id, c.expDate).apply()
                    // Both caches hold rows from the previous catalogue, so they are emptied
                    // before the live section is shown again.
                    guideCache.clear()
                    vodCache.clear()
                    playlistStatus.text = getString(R.string.status_loaded_full, c.liveStreams.size, c.vodStreams.size, c.series.size)
                    showSection(Section.LIVE)
                }.onFailure { e ->
                    android.util.Log.w("XC", "Loading ${p.name} failed: ${e.message}")
                    // An IOException shows the connection message; any other failure shows the
                    // unavailable message.
                    showStatus(getString(if (e is IOException) R.string.check_connection else R.string.settings_playlists_unavailable_message))
                }
            }
        }.start()
    }

    private fun showStatus(message: String) {
        playlistStatus.text = message
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    // ── Live guide ──

    private fun orderedStreams(): List<XcStream> {
        val streams = catalogue?.liveStreams.orEmpty()
        // Non-numeric parts are skipped, so an empty or damaged value gives an empty order.
        val order = prefs.getString(KEY_CHANNEL_ORDER, "").orEmpty().split(',').mapNotNull { it.toIntOrNull() }
        // rank maps each stream id to its saved position; with order 7,3 and provider streams 3,
        // 5, 7 the result is 7, 3, 5, because 5 has no rank and sortedBy keeps equal keys in their
        // original order.
        val rank = order.withIndex().associate { it.value to it.index }
        // Channels the saved order does not know yet go to the end, in the provider's order.
        return streams.sortedBy { rank[it.stream_id] ?: Int.MAX_VALUE }
    }

    /**
     * Favourites are stored by live stream URL, not by stream id.
     */
    private fun favorites(): Set<String> = prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet()

    /**
     * Ended reminders are only filtered out here; they leave storage the next time toggleReminder
     * saves the list.
     */
    private fun reminders(): List<ProgrammeReminderEntry> {
        val now = System.currentTimeMillis()
        return gson.fromJson<List<ProgrammeReminderEntry>>(prefs.getString(KEY_REMINDERS, null) ?: "[]", object : TypeToken<List<ProgrammeReminderEntry>>() {}.type)
            .filter { it.endTimeMs > now }
    }

    fun refreshGuide() {
        // The live category is part of the key even in SEARCH, and the query is part of it in
        // LIVE, where it is always empty because showSection clears it.
        val key = "$currentSection|${selectedCategory[Section.LIVE]}|$searchQuery"
        val rows = guideCache.getOrPut(key) {
            if (currentSection == Section.SEARCH) buildSearchRows() else buildGuideRows(visibleStreams())
        }
        guideRows = rows
        // The queued step from the previous refresh is removed before the generation moves on.
        guideStageRunnable?.let { guideStageHandler.removeCallbacks(it) }
        guideGeneration++
        GuideStagedRunnable(this, guideGeneration, Ref.IntRef().apply { element = GUIDE_STAGE_CHUNK_COUNT }, rows, GUIDE_STAGE_CHUNK_COUNT, GUIDE_STAGE_DELAY_MS).run()
        // The now line is repositioned on every refresh because its x depends on the current time.
        updateNowLine()
        // Not forced, so focus moves to the first row only when none of the three lists already
        // has it.
        if (currentSection == Section.LIVE) focusGuideFirstItem(false, 0)
    }

    /**
     * Categories are matched by name: the two fixed entries mean all channels and favourites, any
     * other name is compared with the stream's category name.
     */
    private fun visibleStreams(): List<XcStream> {
        val c = catalogue ?: return emptyList()
        val selected = selectedCategory[Section.LIVE] ?: getString(R.string.all_channels)
        val favs = favorites()
        return orderedStreams().filter {
            when (selected) {
                getString(R.string.all_channels) -> true
                getString(R.string.favorites) -> c.liveUrl(it) in favs
                else -> c.categoryName(c.liveCategories, it.category_id) == selected
            }
        }
    }

    /**
     * Returns midnight of the day before now, so the guide's timeline starts one day in the past;
     * at 14:10 it returns 00:00 of the previous day.
     */
    private fun guideDayStartMs(now: Long): Long = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        add(Calendar.DAY_OF_YEAR, -1)
    }.timeInMillis

    private fun timeLabel(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

    /**
     * True only for an ended programme on an archived channel that stopped within the archive
     * window; with tv_archive_duration 3, a programme that stopped 2 days ago qualifies and one
     * that stopped 4 days ago does not.
     */
    private fun isCatchup(s: XcStream, p: EpgProgramme, now: Long): Boolean =
        s.tv_archive == 1 && p.stopMs <= now && p.stopMs > now - s.tv_archive_duration * DAY_MS

    /** One row per channel; slots are its programmes inside the guide's APP_EPG_DAYS window. */
    internal fun buildGuideRows(streams: List<XcStream>, now: Long = System.currentTimeMillis()): List<GuideChannel> {
        // Each row gets a slot for every programme overlapping the window, or one placeholder slot
        // spanning the whole window when it has none.
        val c = catalogue ?: return emptyList()
        val dayStart = guideDayStartMs(now)
        val windowEnd = dayStart + APP_EPG_DAYS * DAY_MS
        // Numbers are 1-based positions in the full saved order, so a channel keeps its number
        // when filtered by category or search.
        val numbers = orderedStreams().withIndex().associate { it.value.stream_id to it.index + 1 }
        val favs = favorites()
        val reminderKeys = reminders().map { it.key }.toSet()
        // The recordings list is copied while holding RecordingManager's lock, so the loop below
        // reads a stable snapshot.
        val recordings = synchronized(RecordingManager) { RecordingManager.recordingsList.toList() }
        return streams.map { s ->
            val url = c.liveUrl(s)
            // Keeps programmes that overlap the window, including ones that started before
            // dayStart or end after it.
            val programmes = c.programmes(s).filter { it.stopMs > dayStart && it.startMs < windowEnd }
            val slots = if (programmes.isEmpty()) {
                // The placeholder's width, APP_EPG_DAYS * 48 half-hours, fills the full window,
                // since a day has 48 half-hours.
                listOf(ProgramSlot(s.name, "", "", APP_EPG_DAYS * 48f, true))
            } else programmes.map { p ->
                val recs = recordings.filter { it.streamUrl == url && it.startTimeMs >= p.startMs && it.startTimeMs < p.stopMs }
                ProgramSlot(
                    p.title, timeLabel(p.startMs), timeLabel(p.stopMs), (p.stopMs - p.startMs) / HALF_HOUR_MS.toFloat(),
                    p.startMs <= now && now < p.stopMs, p.startMs,
                    isCatchup = isCatchup(s, p, now),
                    hasReminder = reminderKey(url, p.startMs) in reminderKeys,
                    hasRecording = recs.any { it.status == "RECORDING" },
                    hasScheduledRecording = recs.any { it.status == "SCHEDULED" },
                    hasCompletedRecording = recs.any { it.status == "COMPLETED" },
                    description = p.description
                )
            }
            // A channel with no current programme gets empty title, time and duration labels and 0
            // progress.
            guideChannel(s, c.currentProgramme(s, now), slots, numbers[s.stream_id] ?: 0, url in favs, dayStart, now)
        }
    }

    private fun guideChannel(s: XcStream, p: EpgProgramme?, slots: List<ProgramSlot>, number: Int, favourite: Boolean, dayStart: Long, now: Long): GuideChannel {
        // Non-null is asserted here; every caller has already returned early when the catalogue is
        // null.
        val c = catalogue!!
        return GuideChannel(
            number, s.name, p?.title.orEmpty(), p?.description.orEmpty(), c.categoryName(c.liveCategories, s.category_id),
            c.liveUrl(s), s.stream_icon, favourite,
            p?.let { "${timeLabel(it.startMs)} – ${timeLabel(it.stopMs)}" }.orEmpty(),
            p?.let { "${(it.stopMs - it.startMs) / 60_000} min" }.orEmpty(),
            p?.let { ((now - it.startMs) * 100 / (it.stopMs - it.startMs)).toInt().coerceIn(0, 100) } ?: 0,
            slots, hasCatchup = s.tv_archive == 1, dayStartMs = dayStart, streamId = s.stream_id
        )
    }

    /** Search results: matching channels, then matching programmes in start order, each under its header. */
    private fun buildSearchRows(): List<GuideChannel> {
        val c = catalogue ?: return emptyList()
        val q = searchQuery
        // Queries shorter than two characters return no rows.
        if (q.length < 2) return emptyList()
        val now = System.currentTimeMillis()
        val dayStart = guideDayStartMs(now)
        val streams = orderedStreams()
        val numbers = streams.withIndex().associate { it.value.stream_id to it.index + 1 }
        val favs = favorites()
        val channels = streams.filter { it.name.contains(q, ignoreCase = true) }
        // Programmes are matched by title and kept if they stop after the start of the guide's
        // window, so future listings are included.
        val hits = streams.flatMap { s ->
            c.programmes(s).filter { it.title.contains(q, ignoreCase = true) && it.stopMs > dayStart }
                .map { ProgramHit(s, it, it.startMs, it.stopMs, isCatchup(s, it, now)) }
        }.sortedWith(SearchProgrammeStartComparator())
        val rows = mutableListOf<GuideChannel>()
        if (channels.isNotEmpty()) {
            rows += headerRow(getString(R.string.search_channels))
            // Matching channels get full guide rows, the same as the live guide.
            rows += buildGuideRows(channels, now)
        }
        if (hits.isNotEmpty()) {
            rows += headerRow(getString(R.string.search_programs))
            // Each programme hit becomes its own row with a single slot, which onChannelPlay uses
            // to play a catch-up hit from its archive.
            rows += hits.map { h ->
                val p = h.programme
                val slot = ProgramSlot(
                    p.title, timeLabel(p.startMs), timeLabel(p.stopMs), (p.stopMs - p.startMs) / HALF_HOUR_MS.toFloat(),
                    p.startMs <= now && now < p.stopMs, p.startMs, isCatchup = h.isCatchup, description = p.description
                )
                guideChannel(h.stream, p, listOf(slot), numbers[h.stream.stream_id] ?: 0, c.liveUrl(h.stream) in favs, dayStart, now)
            }
        }
        return rows
    }

    /**
     * Header rows carry no stream URL, so preview ignores them, and playChannel drops them from
     * the player list.
     */
    private fun headerRow(label: String) =
        GuideChannel(0, label, "", "", "", "", null, false, "", "", 0, emptyList(), isHeader = true, headerLabel = label)

    /**
     * Unless forced, focus is left alone when any of the three lists already has it; if the first
     * row is not laid out yet, a retry listener is added, for at most 3 tries and only when rows
     * exist.
     */
    fun focusGuideFirstItem(force: Boolean, retryCount: Int) {
        if (!force && (categoryList.hasFocus() || guideChannelList.hasFocus() || guideList.hasFocus())) return
        val first = guideChannelList.findViewHolderForAdapterPosition(0)?.itemView
        if (first != null) {
            first.requestFocus()
        } else if (retryCount < 3 && guideRows.isNotEmpty()) {
            guideChannelList.addOnChildAttachStateChangeListener(GuideFocusRetryListener(this, force, retryCount))
        }
    }

    /**
     * One guide_timeline_width per EPG day.
     */
    private fun timelineWidthPx(): Int = resources.getDimensionPixelSize(R.dimen.guide_timeline_width) * APP_EPG_DAYS

    private fun updateNowLine() {
        val now = System.currentTimeMillis()
        // x is elapsed half-hours since dayStart times the pixels per half-hour; at 14:00 that is
        // 76 half-hours from the previous midnight.
        val x = (now - guideDayStartMs(now)) / HALF_HOUR_MS.toFloat() * (timelineWidthPx() / (APP_EPG_DAYS * 48f))
        // Shifted by half the line's width so the line is centred on the current time, and the
        // header line copies the same offset.
        nowLine.translationX = x - nowLine.layoutParams.width / 2f
        nowLineHeader.translationX = nowLine.translationX
        // Posted so the scroll view's width is known after layout; it scrolls to leave the current
        // time a quarter of the view from the left edge, never below 0.
        guideScroll.post { guideScroll.scrollTo((x - guideScroll.width / 4f).toInt().coerceAtLeast(0), 0) }
    }

    private fun toggleTimelineLock() {
        timelineLocked = !timelineLocked
        nowLine.isLocked = timelineLocked
        nowLineHeader.isLocked = timelineLocked
    }

    /**
     * Header rows, rows without a URL and the stream already playing are skipped, so refocusing
     * the same channel does not restart it.
     */
    private fun preview(ch: GuideChannel) {
        if (ch.isHeader || ch.streamUrl.isBlank() || ch.streamUrl == guideMetaAdapter.playingStreamUrl) return
        // One player is reused for every preview and attached to the preview view only when first
        // built.
        val player = previewPlayer ?: ExoPlayer.Builder(this, CompatibleRenderersFactory(this)).build().also {
            previewPlayer = it
            previewPlayerView.player = it
        }
        player.setMediaItem(MediaItem.fromUri(ch.streamUrl))
        player.prepare()
        player.playWhenReady = true
        guideMetaAdapter.playingStreamUrl = ch.streamUrl
    }

    private fun onChannelPlay(ch: GuideChannel) {
        // A programme search result plays its archive when it is an ended catch-up programme.
        val slot = ch.slots.singleOrNull()
        if (slot != null && slot.isCatchup) onProgramClick(ch, slot) else playChannel(ch)
    }

    /**
     * Ended catch-up programmes play from the archive, future ones open the reminder and record
     * menu, and anything else plays the live channel.
     */
    private fun onProgramClick(ch: GuideChannel, slot: ProgramSlot) {
        val now = System.currentTimeMillis()
        val stream = catalogue?.liveStreams?.firstOrNull { it.stream_id == ch.streamId }
        when {
            slot.isCatchup && stream != null -> {
                // The length is rebuilt from the slot width via slotEndMs: a width of 1.5 gives 45
                // minutes.
                val minutes = (slotEndMs(slot) - slot.startTimeMs) / 60_000
                val url = catalogue!!.timeshiftUrl(stream, slot.startTimeMs, minutes)
                startPlayer(listOf(toPlayerChannel(ch).copy(program = slot.title, streamUrl = url)), 0)
            }
            slot.startTimeMs > now -> showProgrammeMenu(ch, slot)
            else -> playChannel(ch)
        }
    }

    /**
     * The player gets every non-header row so it can move between channels; an unknown row falls
     * back to index 0.
     */
    private fun playChannel(ch: GuideChannel) {
        val visible = guideRows.filter { !it.isHeader }
        startPlayer(visible.map { toPlayerChannel(it) }, visible.indexOf(ch).coerceAtLeast(0))
    }

    private fun toPlayerChannel(ch: GuideChannel) = PlayerChannel(
        ch.name, ch.currentProgram, ch.streamUrl, ch.logoUrl, ch.programTimeLabel, ch.durationLabel,
        ch.progressPercent, ch.slots, ch.categoryLabel, ch.streamId
    )

    /**
     * Clears any start position, start URL and auto-play left by an earlier launch before starting
     * the player with this list.
     */
    private fun startPlayer(channels: List<PlayerChannel>, index: Int) {
        PlayerActivity.pendingChannels = channels
        PlayerActivity.pendingIndex = index
        PlayerActivity.pendingStartStreamUrl = ""
        PlayerActivity.pendingStartPositionMs = -1L
        PlayerActivity.pendingAutoPlayNext = false
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    /**
     * Removing returns false when the URL was not a favourite, and then it is added, so one call
     * toggles it.
     */
    private fun toggleFavorite(ch: GuideChannel) {
        val favs = favorites().toMutableSet()
        if (!favs.remove(ch.streamUrl)) favs.add(ch.streamUrl)
        prefs.edit().putStringSet(KEY_FAVORITES, favs).apply()
        // The row's position is taken before the rebuild so focus can return to the same row once
        // it is attached again.
        val position = guideRows.indexOf(ch)
        guideCache.clear()
        refreshGuide()
        if (position >= 0) guideChannelList.addOnChildAttachStateChangeListener(GuideRowFocusListener(this, position))
    }

    // ── Reminders and recordings from the guide ──

    private fun slotEndMs(slot: ProgramSlot): Long = slot.startTimeMs + (slot.widthWeight * HALF_HOUR_MS).toLong()

    /**
     * Also the PendingIntent request code through hashCode, so setting and cancelling a reminder
     * address the same alarm.
     */
    private fun reminderKey(streamUrl: String, startMs: Long) = "$streamUrl|$startMs"

    private fun showProgrammeMenu(ch: GuideChannel, slot: ProgramSlot) {
        // Slots without a positive start time get no menu.
        if (slot.startTimeMs <= 0L) return
        val hasReminder = reminders().any { it.key == reminderKey(ch.streamUrl, slot.startTimeMs) }
        // Index 0 toggles the reminder and index 1 records; the setItems listener relies on that
        // order.
        val items = arrayOf(
            getString(if (hasReminder) R.string.sidebar_remove_program_reminder else R.string.sidebar_set_program_reminder),
            "Record"
        )
        AlertDialog.Builder(this)
            .setTitle(slot.title)
            .setItems(items) { _, which ->
                if (which == 0) {
                    toggleReminder(ProgrammeReminderEntry(reminderKey(ch.streamUrl, slot.startTimeMs), ch.name, slot.title, ch.streamUrl, ch.logoUrl, slot.startTimeMs, slotEndMs(slot)))
                } else {
                    record(ch, slot)
                }
                // After either action the guide is rebuilt, so a listener puts focus back on the
                // same row and programme once it is attached.
                val position = guideRows.indexOf(ch)
                if (position >= 0) guideList.addOnChildAttachStateChangeListener(TimelineRowFocusListener(this, position, slot.startTimeMs))
            }
            .show()
    }

    /**
     * An existing reminder is removed and its alarm cancelled; a new one is refused if the
     * programme has already started.
     */
    private fun toggleReminder(entry: ProgrammeReminderEntry) {
        val list = reminders().toMutableList()
        if (list.removeAll { it.key == entry.key }) {
            (getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(reminderIntent(entry))
            Toast.makeText(this, R.string.reminder_removed_toast, Toast.LENGTH_SHORT).show()
        } else {
            if (entry.startTimeMs <= System.currentTimeMillis()) {
                Toast.makeText(this, R.string.reminder_too_late, Toast.LENGTH_SHORT).show()
                return
            }
            list += entry
            val alarms = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The alarm fires one minute before the start, but never in the past: a programme
            // starting in 30 seconds alarms now.
            val at = (entry.startTimeMs - REMINDER_LEAD_MS).coerceAtLeast(System.currentTimeMillis())
            // setExactAndAllowWhileIdle throws SecurityException when exact alarms are not allowed
            // on newer Android versions, so an inexact alarm is set instead.
            try {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, reminderIntent(entry))
            } catch (e: SecurityException) {
                alarms.set(AlarmManager.RTC_WAKEUP, at, reminderIntent(entry))
            }
            Toast.makeText(this, R.string.reminder_set_toast, Toast.LENGTH_SHORT).show()
        }
        // The list is saved sorted, and only after the alarm work succeeds; the too-late path
        // returns without saving.
        prefs.edit().putString(KEY_REMINDERS, gson.toJson(list.sortedWith(ReminderJsonComparator()))).apply()
        guideCache.clear()
        // The recordings section shows the reminder list, so it is refreshed instead of the guide
        // there.
        if (currentSection == Section.RECORDINGS) refreshRecordings() else refreshGuide()
    }

    /**
     * cancel finds the same alarm because the request code and target match; extras are not part
     * of that match, and FLAG_UPDATE_CURRENT refreshes them on an existing intent.
     */
    private fun reminderIntent(e: ProgrammeReminderEntry): PendingIntent = PendingIntent.getBroadcast(
        this,
        e.key.hashCode(),
        Intent(this, ProgramReminderReceiver::class.java)
            .putExtra(ProgramReminderReceiver.EXTRA_REMINDER_KEY, e.key)
            .putExtra(ProgramReminderReceiver.EXTRA_CHANNEL_NAME, e.channelName)
            .putExtra(ProgramReminderReceiver.EXTRA_PROGRAMME_TITLE, e.programmeTitle)
            .putExtra(ProgramReminderReceiver.EXTRA_STREAM_URL, e.streamUrl)
            .putExtra(ProgramReminderReceiver.EXTRA_START_TIME_MS, e.startTimeMs),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Ended programmes are refused, running ones record from now until their end, and future ones
     * are scheduled for their full length; for a programme running until 21:00 at 20:40, the
     * instant recording lasts 20 minutes.
     */
    private fun record(ch: GuideChannel, slot: ProgramSlot) {
        val now = System.currentTimeMillis()
        val end = slotEndMs(slot)
        // The active profile's name is stored with the recording, or an empty name when no profile
        // is active.
        val playlist = profiles().firstOrNull { it.id == prefs.getString(KEY_ACTIVE_PROFILE, "") }?.name.orEmpty()
        try {
            when {
                end <= now -> {
                    Toast.makeText(this, R.string.reminder_too_late, Toast.LENGTH_SHORT).show()
                    return
                }
                slot.startTimeMs <= now ->
                    RecordingManager.startInstantRecording(this, ch.name, ch.streamUrl, slot.title, end - now, playlist)
                else ->
                    RecordingManager.addScheduledRecording(this, ch.name, ch.streamUrl, slot.title, slot.startTimeMs, end - slot.startTimeMs, playlist)
            }
        } catch (e: IllegalStateException) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
            return
        }
        guideCache.clear()
        refreshGuide()
    }

    // ── Recordings section ──

    private fun refreshRecordings() {
        // Orphaned files are cleaned up before the list and storage figures are read.
        RecordingManager.cleanUpOrphanedFiles(this)
        // The list is copied under RecordingManager's lock before it is handed to the adapter.
        recordingAdapter.setItems(synchronized(RecordingManager) { RecordingManager.recordingsList.toList() })
        // With no storage info the label is left empty.
        recordingStorageInfo.text = RecordingManager.getStorageInfo(this)?.let {
            "${it.usedFormatted()} in ${it.recordingFileCount} recordings · ${it.availableFormatted()} free"
        }.orEmpty()
        recordingFolderValue.text = RecordingManager.getRecordingFolderPath(this)
        reminderAdapter.submitList(reminders().map {
            ReminderItem(it.key, it.programmeTitle, it.channelName, it.streamUrl, it.logoUrl, it.startTimeMs, it.endTimeMs)
        })
    }

    /**
     * Completed recordings play; active ones stop, scheduled ones are cancelled and any other
     * status is deleted, then the list is refreshed.
     */
    private fun onRecordingClick(entry: RecordingEntry) {
        when (entry.status) {
            "COMPLETED" -> {
                // With no stored file path, the file is expected at id.ts in the current recording
                // folder.
                val file = Uri.fromFile(File(entry.localFilePath ?: File(RecordingManager.getRecordingFolderPath(this), "${entry.id}.ts").path)).toString()
                startPlayer(listOf(PlayerChannel(entry.channelName, entry.programmeTitle, file, null, "", "", 0, emptyList())), 0)
                return
            }
            "RECORDING" -> RecordingManager.stopRecording(this, entry.id)
            "SCHEDULED" -> RecordingManager.cancelRecording(this, entry.id)
            else -> RecordingManager.deleteRecording(this, entry.id)
        }
        refreshRecordings()
    }

    /**
     * Cycles the recording folder through the available paths; an unknown current folder gives
     * index -1, so the first path is chosen next.
     */
    private fun stepRecordingFolder() {
        val paths = RecordingManager.getAvailableStoragePaths(this)
        if (paths.isEmpty()) return
        val current = paths.indexOfFirst { it.path == RecordingManager.getRecordingFolderPath(this) }
        RecordingManager.setRecordingFolderPath(this, paths[(current + 1) % paths.size].path)
        refreshRecordings()
    }

    // ── Movies and series ──

    private fun myList(): Set<String> = prefs.getStringSet("my_list", emptySet()) ?: emptySet()

    /**
     * An item is identified by name, URL and category, so the same title under another category is
     * a separate entry.
     */
    private fun myListKey(item: ChannelData) = "${item.name}|${item.streamUrl}|${item.category}"

    fun refreshVodGrid() {
        // The key includes the sort mode, so each sort order is cached separately.
        val key = "$currentSection|${selectedCategory[currentSection]}|$searchQuery|$vodSortMode"
        val items = vodCache.getOrPut(key) { buildVodItems() }
        vodAdapter.submitList(items)
        // The empty message appears only once a catalogue is loaded, not while nothing is
        // connected.
        vodEmptyState.visibility = if (items.isEmpty() && catalogue != null) View.VISIBLE else View.GONE
        if (currentSection == Section.SEARCH) hideSearchLoadingIndicator()
    }

    /**
     * Movies and series are built in lambdas, so only the list the current section needs is
     * created.
     */
    private fun buildVodItems(): List<ChannelData> {
        val c = catalogue ?: return emptyList()
        val q = searchQuery
        val resume = getSharedPreferences("resume_prefs", MODE_PRIVATE)
        val movies = {
            c.vodStreams.map { v ->
                val url = c.movieUrl(v)
                ChannelData(
                    v.name, v.plot.orEmpty(), c.categoryName(c.vodCategories, v.category_id), url, v.stream_icon,
                    rating = v.rating.orEmpty(), genre = v.genre.orEmpty(), backdropUrl = v.backdrop_path?.firstOrNull(),
                    resumePositionMs = resume.getLong(url.hashCode().toString(), 0L),
                    durationMs = resume.getLong(url.hashCode().toString() + "_duration", 0L), streamId = v.stream_id
                )
            }
        }
        val shows = {
            c.series.map { s ->
                ChannelData(
                    s.name, s.plot.orEmpty(), c.categoryName(c.seriesCategories, s.category_id), "series://${s.series_id}", s.cover,
                    rating = s.rating.orEmpty(), genre = s.genre.orEmpty(), backdropUrl = s.backdrop_path?.firstOrNull(), streamId = s.series_id
                )
            }
        }
        val selected = selectedCategory[currentSection]
        val items = when (currentSection) {
            Section.MOVIES -> movies()
            Section.SHOWS -> shows()
            // Search needs at least two characters and searches movies and series together.
            Section.SEARCH -> if (q.length < 2) emptyList() else movies() + shows()
            else -> emptyList()
        }.filter {
            when {
                // Search ignores the category, and so does a section with nothing selected yet.
                currentSection == Section.SEARCH || selected == null -> true
                selected == getString(R.string.all_movies) || selected == getString(R.string.all_series) -> true
                selected == getString(R.string.nav_my_list) -> myListKey(it) in myList()
                else -> it.category == selected
            }
        }.filter { q.isBlank() || it.name.contains(q, ignoreCase = true) }
        return items.sortedWith(vodComparator())
    }

    /**
     * Mode 3 orders by recent_history_v11, one title per line, trimmed and lower-cased, mapped to
     * its line index.
     */
    private fun vodComparator(): Comparator<ChannelData> = when (vodSortMode) {
        0 -> VodNameAscComparator()
        1 -> VodNameDescComparator()
        2 -> VodRatingDescendingComparator()
        else -> VodHistoryOrderComparator(
            prefs.getString("recent_history_v11", "").orEmpty().split('\n')
                .map { it.trim().lowercase(Locale.US) }.filter { it.isNotBlank() }
                .withIndex().associate { it.value to it.index }
        )
    }

    /**
     * Each press moves to the next of the four modes and wraps from 3 back to 0.
     */
    private fun stepVodSort() {
        vodSortMode = (vodSortMode + 1) % 4
        vodSortIcon.setText(
            when (vodSortMode) {
                0 -> R.string.sort_name_az
                1 -> R.string.sort_reversed
                2 -> R.string.sort_rating_highest
                else -> R.string.recently_watched
            }
        )
        refreshVodGrid()
    }

    private fun toggleMyList(item: ChannelData) {
        val set = myList().toMutableSet()
        // add returns false when the key is already there, so the same call removes it instead.
        val added = set.add(myListKey(item))
        if (!added) set.remove(myListKey(item))
        prefs.edit().putStringSet("my_list", set).apply()
        Toast.makeText(this, if (added) R.string.added_to_my_list else R.string.removed_from_my_list, Toast.LENGTH_SHORT).show()
        vodCache.clear()
        refreshVodGrid()
        // Every row is rebound after the new list is submitted so the My List marks are redrawn.
        vodAdapter.notifyItemRangeChanged(0, vodAdapter.itemCount)
    }

    private fun openDetails(item: ChannelData) {
        if (item.streamUrl.startsWith("series://")) {
            SeriesDetailActivity.pendingItem = item
            startActivity(Intent(this, SeriesDetailActivity::class.java))
        } else {
            MovieDetailActivity.pendingItem = item
            startActivity(Intent(this, MovieDetailActivity::class.java))
        }
    }

    // ── Search ──

    fun showSearchLoadingIndicator() {
        searchProgressBar.visibility = View.VISIBLE
        searchProgressText.visibility = View.VISIBLE
    }

    fun hideSearchLoadingIndicator() {
        searchProgressBar.visibility = View.GONE
        searchProgressText.visibility = View.GONE
    }

    // ── Settings ──

    private fun refreshSettings() {
        val profiles = profiles()
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        // The stored expiry is seconds since the epoch, multiplied by 1000 for Date; a missing or
        // non-numeric value gives an empty label.
        val expiry = profiles.associate { p ->
            p.id to prefs.getString(KEY_EXPIRY_PREFIX + p.id, "").orEmpty().toLongOrNull()?.let { dateFormat.format(Date(it * 1000)) }.orEmpty()
        }
        subscriptionPlaylistCards.adapter = SubscriptionPlaylistCardAdapter(profiles, prefs.getString(KEY_ACTIVE_PROFILE, "").orEmpty(), expiry)
        // The label shows the flag last written by onPremiumStateChanged.
        accountStatusLabel.setText(if (prefs.getBoolean("is_paid_annual_fee", false)) R.string.account_status_premium else R.string.account_status_free)
    }

    private fun showProfiles() {
        sidebarTitle.setText(R.string.settings_playlists_manage_button)
        val list = profiles()
        // Delete positions index the list read when the sidebar was opened, and the sidebar is
        // rebuilt after each delete that keeps the active profile.
        sidebarList.adapter = PlaylistManagerAdapter(list, prefs.getString(KEY_ACTIVE_PROFILE, "").orEmpty(),
            onLoad = { p ->
                prefs.edit().putString(KEY_ACTIVE_PROFILE, p.id).apply()
                sidebarOverlay.visibility = View.GONE
                fillSourceForm(p)
                connect(p)
            },
            onDelete = { position ->
                val removed = list[position]
                saveProfiles(list.filter { it.id != removed.id })
                if (removed.id == prefs.getString(KEY_ACTIVE_PROFILE, "")) {
                    // Deleting the active profile drops the active id, the catalogue and both
                    // caches, then shows settings.
                    prefs.edit().remove(KEY_ACTIVE_PROFILE).apply()
                    catalogue = null
                    guideCache.clear()
                    vodCache.clear()
                    showSection(Section.SETTINGS)
                } else {
                    // Rebuilding the sidebar gives the adapter a list without the removed profile,
                    // so later positions match again.
                    showProfiles()
                }
                refreshSettings()
            })
        sidebarOverlay.visibility = View.VISIBLE
    }

    private fun showChannelOrder() {
        sidebarTitle.setText(R.string.settings_appearance_reorder_button)
        val rows = orderedStreams().map { OrderedChannelRow(it.stream_id, it.name) }.toMutableList()
        // Declared before the move lambda and assigned after it, because the lambda notifies the
        // adapter that is built with that lambda.
        lateinit var adapter: ChannelOrderAdapter
        // Swaps two neighbouring rows, saves the whole order as comma-separated stream ids and
        // redraws both rows; the guide cache is cleared but the guide itself is rebuilt only on
        // its next refresh.
        val move = { from: Int, to: Int ->
            Collections.swap(rows, from, to)
            prefs.edit().putString(KEY_CHANNEL_ORDER, rows.joinToString(",") { it.streamId.toString() }).apply()
            adapter.notifyItemRangeChanged(minOf(from, to), 2)
            guideCache.clear()
        }
        adapter = ChannelOrderAdapter(rows, onMoveUp = { move(it, it - 1) }, onMoveDown = { move(it, it + 1) })
        sidebarList.adapter = adapter
        sidebarOverlay.visibility = View.VISIBLE
    }

    // ── Premium ──

    private fun onPremiumStateChanged(paid: Boolean) {
        // The paid flag is saved to xc_prefs on each report, and refreshSettings reads it back.
        prefs.edit().putBoolean("is_paid_annual_fee", paid).apply()
        accountStatusLabel.setText(if (paid) R.string.account_status_premium else R.string.account_status_free)
    }

    companion object {
        const val EXTRA_UPDATE_VERSION_NAME = "extra_update_version_name"
        private const val KEY_PROFILES = "playlist_profiles"
        private const val KEY_ACTIVE_PROFILE = "active_profile_id"
        private const val KEY_EXPIRY_PREFIX = "account_exp_date_"
        private const val KEY_FAVORITES = "favorite_channels"
        private const val KEY_CHANNEL_ORDER = "channel_order"
        private const val KEY_REMINDERS = "programme_reminders"
        /**
         * Guide time unit constants: a slot width of 1 is HALF_HOUR_MS, so a day is 48 width
         * units.
         */
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        private const val HALF_HOUR_MS = 30 * 60 * 1000L
        /**
         * Reminder alarms fire this long before the programme starts.
         */
        private const val REMINDER_LEAD_MS = 60 * 1000L
    }
}
