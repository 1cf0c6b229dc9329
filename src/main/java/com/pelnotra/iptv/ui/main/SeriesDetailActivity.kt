/*
 * Shows one series handed over through the static pendingItem: onCreate binds the details already
 * known, then loadEpisodes fetches the season and episode listing from player_api.php on xcHost on
 * a background thread and builds EpisodeItem rows carrying resume, duration and watched state from
 * SharedPreferences. Retrofit is tried first; if it throws, a hand-built HttpURLConnection request
 * is used instead, and results reach the views only through runOnUiThread. Episodes are grouped by
 * season tabs, and which one gets focus and drives the Play/Resume button is chosen by
 * resolvePreferredEpisodeIndex: the last played, then in progress, then first unwatched. Playing
 * hands the chosen season's episodes to PlayerActivity through its static pending fields, and
 * onResume re-reads progress so flags are current on return.
 */
package com.pelnotra.iptv.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pelnotra.iptv.R
import com.pelnotra.iptv.ui.player.PlayerActivity
import com.pelnotra.iptv.util.DeviceUtils
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

class SeriesDetailActivity : AppCompatActivity() {

    private lateinit var btnBack: View
    private lateinit var headerBar: View
    private lateinit var headerTitle: TextView
    private lateinit var seasonScrollView: View
    private lateinit var seasonTabsContainer: LinearLayout
    private lateinit var episodesLoading: ProgressBar
    lateinit var episodeList: androidx.recyclerview.widget.RecyclerView
    private lateinit var seriesInfoPanel: View
    private lateinit var seriesBackdrop: android.widget.ImageView
    private lateinit var seriesPoster: android.widget.ImageView
    private lateinit var seriesTitle: TextView
    private lateinit var seriesMeta: TextView
    private lateinit var seriesDescription: TextView
    private lateinit var seriesCast: TextView
    private lateinit var seriesDirector: TextView
    private lateinit var btnPlayFirst: TextView
    private lateinit var btnExternalPlayer: TextView
    private lateinit var btnMyList: TextView

    /**
     * Copied from pendingItem in onCreate; its trimmed streamUrl is the key for the per-series
     * last-episode and last-season preferences and the history entry.
     */
    private var item: ChannelData? = null
    /**
     * Written by the loader thread and read on the UI thread. It holds every season, sorted by
     * season number and then episode number, and is rebuilt by refreshEpisodeProgressFlags.
     */
    @Volatile
    private var allEpisodes: List<EpisodeItem> = emptyList()
    /**
     * The subset currently bound to the adapter; the D-pad handler and requestEpisodeFocus bound
     * their positions against it, not against allEpisodes.
     */
    private var displayedEpisodes: List<EpisodeItem> = emptyList()
    /**
     * Stays null when the series has a single season, which makes showEpisodesForSeason and
     * playEpisode use every episode unfiltered.
     */
    private var selectedSeason: String? = null
    /**
     * Target of the Play/Resume and external-player buttons; replaced whenever an episode item
     * gains focus.
     */
    private var primaryEpisode: EpisodeItem? = null
    private var isInMyList: Boolean = false
    /**
     * -1 matches RecyclerView.NO_POSITION and means no episode has been focused yet.
     */
    private var focusedEpisodeIndex: Int = -1
    /**
     * First priority in resolvePreferredEpisodeIndex; loaded from preferences after a fetch and in
     * onResume, and overwritten by focus changes and by playing.
     */
    private var preferredEpisodeStreamUrl: String? = null

    /**
     * Static hand-off set by the caller before starting the activity; xcHost, xcUser and xcPass
     * build both the series-info request and every episode stream URL.
     */
    companion object {
        var pendingItem: ChannelData? = null
        var xcHost: String = ""
        var xcUser: String = ""
        var xcPass: String = ""
        var xcOutputFormat: String = ""
        /**
         * RESUME_PREF and WATCHED_PREF are preference files keyed by the hashCode of an episode
         * stream URL; HISTORY_PREF is a key inside xc_prefs, not a file; the two SERIES_LAST files
         * are keyed by the series streamUrl.
         */
        private const val WATCHED_PREF = "watched_prefs"
        private const val RESUME_PREF = "resume_prefs"
        private const val HISTORY_PREF = "recent_history_v11"
        private const val SERIES_LAST_EP_PREF = "series_last_episode_prefs"
        private const val SERIES_LAST_SEASON_PREF = "series_last_season_prefs"
    }

    // Retrofit API
    interface SeriesApi {
        /**
         * Resolved against the base from normalizeBase, which always ends in '/'; callers pass
         * "get_series_info" as the action.
         */
        @GET("player_api.php")
        fun getSeriesInfo(
            @Query("username") username: String,
            @Query("password") password: String,
            @Query("action") action: String,
            @Query("series_id") seriesId: Int
        ): Call<ApiSeriesInfo>
    }

    /**
     * Gson model of the response; episodes maps a season key string to that season's episodes.
     * Every field is nullable, so missing JSON keys come out as null.
     */
    data class ApiSeriesInfo(
        val info: ApiSeriesInfoDetail? = null,
        val episodes: Map<String, List<ApiEpisode>>? = null
    )

    data class ApiSeriesInfoDetail(
        val name: String? = null,
        val cover: String? = null,
        val backdrop_path: List<String>? = null,
        val plot: String? = null,
        val genre: String? = null,
        val rating: String? = null,
        val cast: String? = null,
        val director: String? = null,
        val episode_run_time: String? = null
    )

    /**
     * Property names are in snake_case so that default Gson field naming matches the JSON keys
     * directly.
     */
    data class ApiEpisode(
        val id: String?,
        val episode_num: Int?,
        val title: String?,
        val container_extension: String?,
        val season: Int?,
        val info: ApiEpisodeInfo? = null
    )

    data class ApiEpisodeInfo(
        val plot: String? = null,
        val duration: String? = null,
        val rating: String? = null,
        val releasedate: String? = null,
        val movie_image: String? = null,
        val cover_big: String? = null
    )

    /**
     * Joins name, streamUrl and category with '|'; yields an empty string when item is null, which
     * toggleMyList treats as nothing to toggle.
     */
    private val myListKey: String
        get() = item?.let { "${it.name}|${it.streamUrl}|${it.category}" }.orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_detail)

        // No intent extras are read; when no item was handed over the activity closes at once.
        item = pendingItem
        if (item == null) { finish(); return }

        btnBack = findViewById(R.id.btnBack)
        headerBar = findViewById(R.id.headerBar)
        headerTitle = findViewById(R.id.headerTitle)
        seasonScrollView = findViewById(R.id.seasonScrollView)
        seasonTabsContainer = findViewById(R.id.seasonTabsContainer)
        episodesLoading = findViewById(R.id.episodesLoading)
        episodeList = findViewById(R.id.episodeList)

        seriesInfoPanel = findViewById(R.id.seriesInfoPanel)
        seriesBackdrop = findViewById(R.id.seriesBackdrop)
        seriesPoster = findViewById(R.id.seriesPoster)
        seriesTitle = findViewById(R.id.seriesTitle)
        seriesMeta = findViewById(R.id.seriesMeta)
        seriesDescription = findViewById(R.id.seriesDescription)
        seriesCast = findViewById(R.id.seriesCast)
        seriesDirector = findViewById(R.id.seriesDirector)
        btnPlayFirst = findViewById(R.id.btnPlayFirst)
        btnExternalPlayer = findViewById(R.id.btnExternalPlayer)
        btnMyList = findViewById(R.id.btnMyList)

        // Phones get a visible header, a three-column grid and no poster or backdrop; other
        // devices get a horizontal row of episodes with the images shown.
        val isPhone = DeviceUtils.isPhone(this)
        headerBar.visibility = if (isPhone) View.VISIBLE else View.GONE

        if (isPhone) {
            episodeList.layoutManager = GridLayoutManager(this, 3)
            seriesBackdrop.visibility = View.GONE
            seriesPoster.visibility = View.GONE
            // WRAP_CONTENT lets the panel shrink to the text once the images are hidden.
            seriesInfoPanel.layoutParams = seriesInfoPanel.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
            seriesDescription.maxLines = 3
        } else {
            episodeList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            seriesBackdrop.visibility = View.VISIBLE
            seriesPoster.visibility = View.VISIBLE
        }
        // Run again in showEpisodes after every adapter swap.
        configureEpisodeListEdgePadding()
        // Moves focus one adapter position at a time instead of relying on default focus search.
        // At either end the key is still consumed, so focus stays in the list: with 5 episodes and
        // focus on index 4, RIGHT gives target 5, which is outside 0 until 5, so nothing moves but
        // true is returned.
        episodeList.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return@setOnKeyListener false

            val total = displayedEpisodes.size
            if (total <= 0) return@setOnKeyListener false

            // The clamp covers a stored index left over from a longer season after the list was
            // replaced.
            val current = findFocusedEpisodePosition().coerceIn(0, total - 1)
            val target = if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) current + 1 else current - 1

            if (target in 0 until total) {
                requestEpisodeFocus(target)
                true
            } else {
                true
            }
        }

        // My List state
        val xcPrefs = getSharedPreferences("xc_prefs", MODE_PRIVATE)
        // The returned set is only read here; toggleMyList works on a copy.
        val myList = xcPrefs.getStringSet("my_list", emptySet()) ?: emptySet()
        isInMyList = myList.contains(myListKey)

        // Bind series info
        bindSeriesInfo(item!!)
        // The series is recorded in history on opening, and again each time an episode plays.
        addSeriesToHistory()

        updateMyListButton()

        btnBack.setOnClickListener { finish() }

        // Resumes only when a positive resume position exists and the episode is not marked
        // watched; otherwise it starts from the beginning.
        btnPlayFirst.setOnClickListener {
            val ep = primaryEpisode ?: return@setOnClickListener
            playEpisode(ep, ep.resumePositionMs > 0L && !ep.watched)
        }
        btnExternalPlayer.setOnClickListener {
            openEpisodeInExternalPlayer()
        }
        btnMyList.setOnClickListener { toggleMyList() }

        // Load seasons/episodes
        loadEpisodes()
    }

    /**
     * Fills the panel from ChannelData before the API answers; loadEpisodes may later overwrite
     * meta, plot, poster, backdrop, cast and director.
     */
    private fun bindSeriesInfo(channel: ChannelData) {
        headerTitle.text = channel.name
        seriesTitle.text = channel.name

        val metaParts = mutableListOf<String>()
        if (!channel.genre.isNullOrBlank()) metaParts.add(channel.genre)
        if (!channel.rating.isNullOrBlank()) metaParts.add("⭐ ${channel.rating}")
        if (!channel.runtime.isNullOrBlank()) metaParts.add(channel.runtime)
        // For example genre "Drama", rating "8.1" and runtime "45" give "Drama  •  ⭐ 8.1  •  45";
        // with none of the three, the category is shown instead.
        seriesMeta.text = if (metaParts.isNotEmpty()) metaParts.joinToString("  •  ") else channel.category
        seriesDescription.text = channel.description
        seriesDescription.visibility = if (!channel.description.isNullOrBlank()) View.VISIBLE else View.GONE

        if (!channel.logoUrl.isNullOrBlank()) {
            Glide.with(seriesPoster)
                .load(channel.logoUrl)
                .placeholder(R.drawable.iptv_logo)
                .error(R.drawable.iptv_logo)
                .into(seriesPoster)
        }
        // A blank backdropUrl falls back to the logo, so the backdrop shows the poster image when
        // nothing wider exists.
        val backdropUrl = channel.backdropUrl?.takeIf { it.isNotBlank() } ?: channel.logoUrl
        if (!backdropUrl.isNullOrBlank()) {
            Glide.with(seriesBackdrop)
                .load(backdropUrl)
                .placeholder(R.drawable.wide_logo)
                .error(R.drawable.wide_logo)
                .into(seriesBackdrop)
        }
    }

    private fun updateMyListButton() {
        if (isInMyList) {
            btnMyList.text = "✓ In My List"
        } else {
            btnMyList.text = "+ My List"
        }
    }

    /**
     * Copies the stored set into a new mutable set before editing, since the set returned by
     * SharedPreferences must not be modified in place. The new state comes from the flag, not from
     * the set contents.
     */
    private fun toggleMyList() {
        val key = myListKey
        if (key.isBlank()) return

        val prefs = getSharedPreferences("xc_prefs", MODE_PRIVATE)
        val myList = (prefs.getStringSet("my_list", emptySet()) ?: emptySet()).toMutableSet()
        isInMyList = if (isInMyList) { myList.remove(key); false } else { myList.add(key); true }
        prefs.edit().putStringSet("my_list", myList).apply()
        updateMyListButton()
        Toast.makeText(this, getString(if (isInMyList) R.string.added_to_my_list else R.string.removed_from_my_list), Toast.LENGTH_SHORT).show()
    }

    // ── Load episodes from API ──

    private fun loadEpisodes() {
        val streamUrl = item?.streamUrl ?: run { episodesLoading.visibility = View.GONE; return }
        val seriesId = streamUrl.removePrefix("series://").toIntOrNull() ?: run { episodesLoading.visibility = View.GONE; return }

        // Network work runs on a plain thread; every view change below is posted with
        // runOnUiThread.
        Thread {
            try {
                val api = createApi(xcHost)
                var seriesInfo: ApiSeriesInfo? = null
                // Any Throwable from Retrofit (connection or parse) triggers the manual fetch. An
                // HTTP error status returns normally with a null body, which leads to the "No
                // episodes found" branch rather than the fallback.
                try {
                    val call = api.getSeriesInfo(xcUser, xcPass, "get_series_info", seriesId)
                    seriesInfo = call.execute().body()
                } catch (e: Throwable) {
                    Log.e("", "Series info fetch failed (Throwable): ${e.message}")
                    seriesInfo = fetchSeriesInfoManual(xcHost, xcUser, xcPass, seriesId)
                }
                val episodesMap = seriesInfo?.episodes
                // A null response, a null map and an empty map are all treated alike.
                if (episodesMap.isNullOrEmpty()) {
                    runOnUiThread {
                        episodesLoading.visibility = View.GONE
                        Toast.makeText(this, "No episodes found", Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }

                // normalizeBase ends in '/', which is trimmed so the stream path below can add its
                // own.
                val base = normalizeBase(xcHost).trimEnd('/')
                val allEps = mutableListOf<EpisodeItem>()

                // Sort seasons numerically
                val sortedSeasons = episodesMap.keys.sortedBy { key -> key.toIntOrNull() ?: 0 }

                // Flatten
                val flatEpisodes = mutableListOf<Pair<ApiEpisode, String>>()
                for ((seasonKey, eps) in episodesMap)
                    for (ep in eps) flatEpisodes.add(ep to seasonKey)

                // Numeric comparison keeps S2E1 after S1E10, where a string comparison on the keys
                // would not.
                flatEpisodes.sortWith(compareBy(
                    { it.second.toIntOrNull() ?: 0 },
                    { it.first.episode_num ?: 0 }
                ))

                // Series-level cover as final fallback
                val seriesCoverUrl = (seriesInfo?.info?.cover?.takeIf { it.isNotBlank() } ?: item?.logoUrl)

                // The label prefix "S<seasonKey>E<episode_num>" is the only place an EpisodeItem
                // records its season; showEpisodesForSeason, playEpisode and parseSeasonFromLabel
                // all parse it, so its format must not change alone.
                for ((ep, seasonKey) in flatEpisodes) {
                    val epId = ep.id ?: ""
                    val ext = ep.container_extension?.ifBlank { null } ?: ""
                    val epTitle = ep.title ?: "Episode ${ep.episode_num ?: "?"}"
                    val label = "S${seasonKey}E${ep.episode_num ?: 0}: $epTitle"
                    val duration = ep.info?.duration ?: ""
                    val plot = ep.info?.plot ?: ""
                    // Use movie_image → cover_big → series cover as last resort
                    val epLogoUrl = (ep.info?.movie_image?.takeIf { it.isNotBlank() }
                        ?: ep.info?.cover_big?.takeIf { it.isNotBlank() }
                        ?: seriesCoverUrl)
                    // Shape is "<base>/series/<user>/<pass>/<id>.<ext>", e.g. id 55 with ext "mkv"
                    // ends in "/55.mkv".
                    val epStreamUrl = "$base/series/$xcUser/$xcPass/${ep.id}.$ext"
                    val dur = if (duration.isNotBlank()) "$duration min" else ""

                    // Progress is looked up by the hash of this exact URL, so any change to how
                    // the URL is built loses previously stored progress and watched flags.
                    val resumePos = getResumePosition(epStreamUrl)
                    val vidDur = getVideoDuration(epStreamUrl)
                    val watched = isEpisodeWatched(epStreamUrl)

                    allEps.add(EpisodeItem(epId, label, dur, plot, epStreamUrl, epLogoUrl, resumePos, vidDur, watched))
                }

                // Assigned before the UI post below, and the field is volatile so the UI thread
                // reads the finished list.
                allEpisodes = allEps
                // Read here on the background thread so showEpisodes can use it right away.
                preferredEpisodeStreamUrl = getSeriesLastEpisodeStreamUrl()

                val apiInfo = seriesInfo?.info
                runOnUiThread {
                    // The thread can finish after the activity has closed; no views are touched
                    // then.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    if (apiInfo != null) {
                        // Genre and rating prefer the API value and fall back to the item; runtime
                        // comes only from the API and is shown as, e.g., "~45min/ep".
                        val genre = apiInfo.genre?.takeIf { it.isNotBlank() } ?: item?.genre?.takeIf { it.isNotBlank() }
                        val rating = apiInfo.rating?.takeIf { it.isNotBlank() } ?: item?.rating?.takeIf { it.isNotBlank() }
                        val runtime = apiInfo.episode_run_time?.takeIf { it.isNotBlank() }
                        val metaParts = mutableListOf<String>()
                        if (!genre.isNullOrBlank()) metaParts.add(genre)
                        if (!rating.isNullOrBlank()) metaParts.add("\u2B50 $rating")
                        if (!runtime.isNullOrBlank()) metaParts.add("~${runtime}min/ep")
                        // Meta text is replaced only when something was found, so the text set by
                        // bindSeriesInfo otherwise stays.
                        if (metaParts.isNotEmpty()) seriesMeta.text = metaParts.joinToString("  •  ")

                        val plot = apiInfo.plot?.takeIf { it.isNotBlank() }
                        if (!plot.isNullOrBlank()) {
                            seriesDescription.text = plot
                            seriesDescription.visibility = View.VISIBLE
                        }
                        if (!seriesCoverUrl.isNullOrBlank()) {
                            Glide.with(seriesPoster)
                                .load(seriesCoverUrl)
                                .placeholder(R.drawable.iptv_logo)
                                .error(R.drawable.iptv_logo)
                                .into(seriesPoster)
                        }
                        // Backdrop order: the first backdrop_path entry, then the API cover, then
                        // the item's backdropUrl.
                        val backdrop = apiInfo.backdrop_path?.firstOrNull()?.takeIf { it.isNotBlank() }
                            ?: apiInfo.cover?.takeIf { it.isNotBlank() }
                            ?: item?.backdropUrl
                        if (!backdrop.isNullOrBlank()) {
                            Glide.with(seriesBackdrop)
                                .load(backdrop)
                                .placeholder(R.drawable.wide_logo)
                                .error(R.drawable.wide_logo)
                                .into(seriesBackdrop)
                        }
                        val cast = apiInfo.cast?.takeIf { it.isNotBlank() }
                        val director = apiInfo.director?.takeIf { it.isNotBlank() }
                        // Cast and director lines are hidden when the API gives nothing, clearing
                        // any earlier text.
                        seriesCast.text = if (cast != null) "Cast: $cast" else ""
                        seriesCast.visibility = if (!cast.isNullOrBlank()) View.VISIBLE else View.GONE
                        seriesDirector.text = if (director != null) "Director: $director" else ""
                        seriesDirector.visibility = if (!director.isNullOrBlank()) View.VISIBLE else View.GONE
                    }

                    // Tabs appear only with more than one season. The stored season is restored if
                    // it still exists, otherwise the first in sorted order; with a single season
                    // selectedSeason is left as it was.
                    if (sortedSeasons.size > 1) {
                        seasonScrollView.visibility = View.VISIBLE
                        val pref = getSeriesLastSeason()
                        selectedSeason = if (sortedSeasons.contains(pref)) pref else sortedSeasons.first()
                        rebuildSeasonTabs(sortedSeasons)
                        showEpisodesForSeason(selectedSeason)
                    } else {
                        showEpisodes(allEpisodes)
                    }
                    episodesLoading.visibility = View.GONE
                    episodeList.visibility = View.VISIBLE
                    btnPlayFirst.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    episodesLoading.visibility = View.GONE
                    Toast.makeText(this, "Failed to load episodes", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    // ── Season tabs ──

    private fun rebuildSeasonTabs(seasons: List<String>) {
        // Each tab's tag holds its raw season key, which selectSeason compares to restyle the
        // tabs. Tabs are focusable only off phones, where the D-pad reaches them; on phones they
        // are touch-only.
        seasonTabsContainer.removeAllViews()
        for (season in seasons) {
            val tab = TextView(this).apply {
                id = View.generateViewId()
                tag = season
                text = "Season $season"
                textSize = 14f
                setTextColor(ContextCompat.getColor(context, R.color.brand_text_primary))
                if (DeviceUtils.isPhone(this@SeriesDetailActivity)) {
                    setPadding(24, 8, 24, 8)
                    isFocusable = false
                } else {
                    setPadding(24, 10, 24, 10)
                    isFocusable = true
                }
                isFocusableInTouchMode = false
                isClickable = true
                val isSelected = season == selectedSeason
                background = ContextCompat.getDrawable(context,
                    if (isSelected) R.drawable.bg_season_tab_selected else R.drawable.bg_season_tab)
                setOnClickListener { selectSeason(season) }
                // v.parent is seasonTabsContainer and its parent is taken as the
                // HorizontalScrollView; scrolling to 48 px left of the tab keeps some of the
                // previous tab visible.
                setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        (v.parent?.parent as? HorizontalScrollView)?.smoothScrollTo(v.left - 48, 0)
                    }
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = 12 }
            }
            seasonTabsContainer.addView(tab)
        }
    }

    /**
     * Only restyles the tabs, refilters and scrolls the page to the top; the season is stored for
     * next time only when an episode is played.
     */
    private fun selectSeason(season: String) {
        selectedSeason = season
        // Update tab highlights
        for (i in 0 until seasonTabsContainer.childCount) {
            val tab = seasonTabsContainer.getChildAt(i) as? TextView ?: continue
            val tabSeason = tab.tag as? String
            tab.background = ContextCompat.getDrawable(this,
                if (tabSeason == season) R.drawable.bg_season_tab_selected else R.drawable.bg_season_tab)
        }
        showEpisodesForSeason(season)
        findViewById<NestedScrollView>(R.id.seriesDetailScroll)?.smoothScrollTo(0, 0)
    }

    /**
     * The 'E' after the season number keeps season "1" from matching "S10E1" while still matching
     * "S1E3".
     */
    private fun showEpisodesForSeason(season: String?) {
        val filtered = if (season != null) {
            allEpisodes.filter { it.label.startsWith("S${season.trim()}E") }
        } else {
            allEpisodes
        }
        showEpisodes(filtered)
    }

    /**
     * A new adapter is built on each call. The preferred index sets primaryEpisode and the button
     * text now, and focus is requested in a post so the item views exist first.
     */
    private fun showEpisodes(episodes: List<EpisodeItem>) {
        displayedEpisodes = episodes
        val preferredIndex = resolvePreferredEpisodeIndex(episodes)
        primaryEpisode = episodes.getOrNull(preferredIndex)
        focusedEpisodeIndex = if (preferredIndex >= 0) preferredIndex else -1
        updatePlayButton(primaryEpisode)
        // The onFocused callback also updates preferredEpisodeStreamUrl, so a later refresh in
        // onResume refocuses the same episode.
        episodeList.adapter = EpisodeAdapter(
            items = episodes,
            onPlay = { ep -> playEpisode(ep, ep.resumePositionMs > 0L && !ep.watched) },
            onFocused = { ep, idx ->
                primaryEpisode = ep
                preferredEpisodeStreamUrl = ep.streamUrl
                focusedEpisodeIndex = idx
                updatePlayButton(ep)
            }
        )
        configureEpisodeListEdgePadding()
        if (preferredIndex >= 0) {
            episodeList.post {
                requestEpisodeFocus(preferredIndex)
            }
        }
    }

    /**
     * With no episode, for example an empty season, both buttons are hidden; the Resume rule
     * matches the one used for playback.
     */
    private fun updatePlayButton(ep: EpisodeItem?) {
        if (ep == null) {
            btnPlayFirst.visibility = View.GONE
            btnExternalPlayer.visibility = View.GONE
            return
        }
        btnPlayFirst.visibility = View.VISIBLE
        btnExternalPlayer.visibility = View.VISIBLE
        btnPlayFirst.text = if (ep.resumePositionMs > 0L && !ep.watched) "Resume" else "Play"
    }

    private fun openEpisodeInExternalPlayer() {
        if (!hasPremiumEntitlement()) {
            Toast.makeText(this, getString(R.string.premium_required_message), Toast.LENGTH_LONG).show()
            return
        }
        val ep = primaryEpisode
        val streamUrl = ep?.streamUrl.orEmpty()
        if (streamUrl.isBlank()) {
            Toast.makeText(this, "Stream not available", Toast.LENGTH_SHORT).show()
            return
        }
        val title = buildString {
            append(item?.name.orEmpty())
            if (!ep?.label.isNullOrBlank()) {
                append(" - ")
                append(ep?.label)
            }
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(streamUrl), "video/*")
            putExtra("title", title)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (intent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, getString(R.string.external_player_not_found), Toast.LENGTH_SHORT).show()
            return
        }
        // Any exception from startActivity is shown as a failure toast instead of propagating.
        runCatching { startActivity(intent) }
            .onFailure {
                Toast.makeText(this, getString(R.string.external_player_open_failed), Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Reads the is_paid_annual_fee flag in xc_prefs, defaulting to false.
     */
    private fun hasPremiumEntitlement(): Boolean {
        return getSharedPreferences("xc_prefs", MODE_PRIVATE).getBoolean("is_paid_annual_fee", false)
    }

    /**
     * Saves the last episode and season and refreshes history before launching. PlayerActivity
     * receives everything through static fields, which must be set before startActivity.
     */
    private fun playEpisode(ep: EpisodeItem, useResume: Boolean) {
        if (!hasPremiumEntitlement()) {
            Toast.makeText(this, getString(R.string.premium_required_message), Toast.LENGTH_LONG).show()
            return
        }
        if (ep.streamUrl.isBlank()) {
            Toast.makeText(this, "Stream not available", Toast.LENGTH_SHORT).show()
            return
        }
        setSeriesLastEpisode(ep.streamUrl)
        parseSeasonFromLabel(ep.label)?.let { setSeriesLastSeason(it) }
        preferredEpisodeStreamUrl = ep.streamUrl
        addSeriesToHistory()
        // When not resuming this class writes an empty URL and -1 as the start values.
        if (useResume) {
            PlayerActivity.pendingStartStreamUrl = ep.streamUrl
            PlayerActivity.pendingStartPositionMs = ep.resumePositionMs
        } else {
            PlayerActivity.pendingStartStreamUrl = ""
            PlayerActivity.pendingStartPositionMs = -1L
        }

        // The player's list is the selected season only, or every episode when no season is
        // selected; idx falls back to 0 if the episode is not found.
        val episodesForPlayer = if (selectedSeason != null) {
            allEpisodes.filter { it.label.startsWith("S${selectedSeason}E") }
        } else {
            allEpisodes
        }
        val idx = episodesForPlayer.indexOfFirst { it.streamUrl == ep.streamUrl }
        val channels = episodesForPlayer.map { epItem ->
            PlayerChannel(
                name = "${item?.name ?: ""} - ${epItem.label}",
                program = epItem.label,
                streamUrl = epItem.streamUrl,
                logoUrl = item?.logoUrl,
                programTimeLabel = "",
                durationLabel = epItem.duration,
                progressPercent = 0,
                slots = emptyList(),
                category = item?.category ?: ""
            )
        }
        PlayerActivity.pendingChannels = channels
        PlayerActivity.pendingIndex = idx.coerceAtLeast(0)
        // Enable auto-play-next for series if setting is on
        val xcPrefs = getSharedPreferences("xc_prefs", MODE_PRIVATE)
        // auto_play_next defaults to true when it was never set.
        PlayerActivity.pendingAutoPlayNext = xcPrefs.getBoolean("auto_play_next", true)
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    /**
     * Stored under the hashCode of the URL as a string; a blank URL returns 0 without reading
     * preferences.
     */
    private fun getResumePosition(streamUrl: String): Long {
        if (streamUrl.isBlank()) return 0L
        val rPref = getSharedPreferences(RESUME_PREF, Context.MODE_PRIVATE)
        return rPref.getLong(streamUrl.hashCode().toString(), 0L)
    }

    /**
     * Same key as the resume position with "_duration" appended, in the same file.
     */
    private fun getVideoDuration(streamUrl: String): Long {
        if (streamUrl.isBlank()) return 0L
        val rPref = getSharedPreferences(RESUME_PREF, Context.MODE_PRIVATE)
        return rPref.getLong(streamUrl.hashCode().toString() + "_duration", 0L)
    }

    /**
     * Uses the same hash key as the resume data, but in WATCHED_PREF.
     */
    private fun isEpisodeWatched(streamUrl: String): Boolean {
        if (streamUrl.isBlank()) return false
        val wPref = getSharedPreferences(WATCHED_PREF, Context.MODE_PRIVATE)
        return wPref.getBoolean(streamUrl.hashCode().toString(), false)
    }

    /**
     * onResume also runs right after onCreate, while the fetch is still running and allEpisodes is
     * empty, so the early return skips that first call.
     */
    private fun refreshEpisodeProgressFlags() {
        if (allEpisodes.isEmpty()) return
        preferredEpisodeStreamUrl = getSeriesLastEpisodeStreamUrl()
        allEpisodes = allEpisodes.map { ep ->
            ep.copy(
                resumePositionMs = getResumePosition(ep.streamUrl),
                durationMs = getVideoDuration(ep.streamUrl),
                watched = isEpisodeWatched(ep.streamUrl)
            )
        }
        // Rebuilding the list brings back the refreshed flags and refocuses the last-played
        // episode through preferredEpisodeStreamUrl.
        showEpisodesForSeason(selectedSeason)
    }

    override fun onResume() {
        super.onResume()
        refreshEpisodeProgressFlags()
    }

    /**
     * History is a newline-separated list in xc_prefs; older entries matching this series URL
     * (compared case-insensitively) are dropped, the URL goes first, and the list is cut to 100
     * entries.
     */
    private fun addSeriesToHistory() {
        val streamUrl = item?.streamUrl?.trim().orEmpty()
        if (streamUrl.isBlank()) return

        val prefs = getSharedPreferences("xc_prefs", MODE_PRIVATE)
        val existing = (prefs.getString(HISTORY_PREF, "") ?: "")
            .split('\n')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toMutableList()

        existing.removeAll { extractHistoryStreamUrl(it).equals(streamUrl, ignoreCase = true) }
        existing.add(0, streamUrl)

        prefs.edit().putString(HISTORY_PREF, existing.distinct().take(100).joinToString("\n")).apply()
    }

    private fun extractHistoryStreamUrl(entry: String): String {
        val value = entry.trim()
        if (value.isBlank()) return ""
        val firstPipe = value.indexOf('|')
        if (firstPipe < 0) return value
        val secondPipe = value.indexOf('|', firstPipe + 1)
        return if (secondPipe > firstPipe) value.substring(firstPipe + 1, secondPipe).trim() else value.substring(firstPipe + 1).trim()
    }

    // ── Manual HTTP fallback for series info ──

    private fun fetchSeriesInfoManual(host: String, user: String, pass: String, seriesId: Int): ApiSeriesInfo? {
        val base = normalizeBase(host)
        val urlStr = "${base}player_api.php?username=${java.net.URLEncoder.encode(user, "UTF-8")}&password=${java.net.URLEncoder.encode(pass, "UTF-8")}&action=get_series_info&series_id=$seriesId"
        var conn: java.net.HttpURLConnection? = null
        return try {
            conn = (java.net.URL(urlStr).openConnection() as java.net.HttpURLConnection)
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            if (conn.responseCode != 200) {
                return null
            }
            val body = conn.inputStream.bufferedReader().readText()
            val gson = com.google.gson.Gson()
            gson.fromJson(body, ApiSeriesInfo::class.java)
        } catch (e: Exception) {
            Log.e("", "Manual seriesInfo fetch failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    // ── Retrofit helpers ──

    private fun createApi(host: String): SeriesApi {
        val client = okhttp3.OkHttpClient.Builder()
            .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(normalizeBase(host))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SeriesApi::class.java)
    }

    private fun normalizeBase(host: String): String {
        var h = host.trim().removeSuffix("/")
        h = h.substringBefore("?")
        // Strip a trailing player_api.php path
        h = h.removeSuffix("/player_api.php").removeSuffix("player_api.php")
        if (!h.startsWith("http://") && !h.startsWith("https://")) {
            h = "http://$h"
        }
        return h.trimEnd('/') + "/"
    }

    /**
     * Returns -1 only for an empty list. With no stored episode, [watched, watched, unwatched with
     * progress, unwatched] gives 2; if every episode is watched, the result is 0.
     */
    private fun resolvePreferredEpisodeIndex(episodes: List<EpisodeItem>): Int {
        if (episodes.isEmpty()) return -1

        preferredEpisodeStreamUrl?.takeIf { it.isNotBlank() }?.let { preferred ->
            val exactIdx = episodes.indexOfFirst { it.streamUrl == preferred }
            if (exactIdx >= 0) return exactIdx
        }

        val inProgressIdx = episodes.indexOfFirst { it.resumePositionMs > 0L && !it.watched }
        if (inProgressIdx >= 0) return inProgressIdx

        val firstUnwatchedIdx = episodes.indexOfFirst { !it.watched }
        if (firstUnwatchedIdx >= 0) return firstUnwatchedIdx

        return 0
    }

    /**
     * focusedChild is a direct child of the RecyclerView, so its adapter position can be read;
     * otherwise the last index reported by onFocused is used, or 0.
     */
    private fun findFocusedEpisodePosition(): Int {
        val focused = episodeList.focusedChild
        if (focused != null) {
            val pos = episodeList.getChildAdapterPosition(focused)
            if (pos != RecyclerView.NO_POSITION) return pos
        }
        return if (focusedEpisodeIndex != RecyclerView.NO_POSITION) focusedEpisodeIndex else 0
    }

    /**
     * Scrolls first because the target view may not exist yet. If it still isn't laid out, an
     * attach listener and a posted retry both try again, and whichever succeeds removes the
     * listener. Returns true for any valid position even if focus lands later.
     */
    private fun requestEpisodeFocus(position: Int): Boolean {
        val total = displayedEpisodes.size
        if (position !in 0 until total) return false

        episodeList.scrollToPosition(position)
        if (focusEpisodeNow(position)) return true

        val listener = object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                if (episodeList.getChildAdapterPosition(view) == position) {
                    if (focusEpisodeNow(position)) {
                        episodeList.removeOnChildAttachStateChangeListener(this)
                    }
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                // no-op
            }
        }
        episodeList.addOnChildAttachStateChangeListener(listener)
        episodeList.post {
            if (focusEpisodeNow(position)) {
                episodeList.removeOnChildAttachStateChangeListener(listener)
            }
        }
        return true
    }

    /**
     * Checks the layout manager first, then the view holder, since either may find the view first
     * right after a scroll.
     */
    private fun focusEpisodeNow(position: Int): Boolean {
        val lm = episodeList.layoutManager
        val targetView = lm?.findViewByPosition(position)
            ?: episodeList.findViewHolderForAdapterPosition(position)?.itemView
        if (targetView != null) {
            targetView.requestFocus()
            return true
        }
        return false
    }

    /**
     * Off phones, turning off clipping lets items scroll into the padding; the width is read in a
     * post because it is 0 before layout.
     */
    private fun configureEpisodeListEdgePadding() {
        val isPhone = DeviceUtils.isPhone(this)
        if (isPhone) {
            episodeList.setPadding(0, 0, 0, 0)
            return
        }

        episodeList.clipToPadding = false
        episodeList.clipChildren = false
        episodeList.post {
            applyEdgePadding(0)
        }
    }

    /**
     * Retries across up to seven frames in total (attempts 0 to 6). The end padding lets the last
     * item scroll to the left edge: a 1920 px list at density 2 gives a 440 px item, 1480 px end
     * padding and 24 px top and bottom.
     */
    private fun applyEdgePadding(attempt: Int) {
        val listWidth = episodeList.width
        if (listWidth <= 0) {
            if (attempt < 6) {
                episodeList.post { applyEdgePadding(attempt + 1) }
            }
            return
        }

        val itemWidthPx = (220f * resources.displayMetrics.density).toInt()
        val edgePadding = (listWidth - itemWidthPx).coerceAtLeast(0)
        val verticalPadding = (12f * resources.displayMetrics.density).toInt()
        episodeList.setPadding(0, verticalPadding, edgePadding, verticalPadding)
    }

    /**
     * Returns an empty string when the series has no URL or nothing is stored, which no episode
     * URL matches.
     */
    private fun getSeriesLastEpisodeStreamUrl(): String {
        val seriesStream = item?.streamUrl?.trim().orEmpty()
        if (seriesStream.isBlank()) return ""
        val prefs = getSharedPreferences(SERIES_LAST_EP_PREF, Context.MODE_PRIVATE)
        return prefs.getString(seriesStream, "") ?: ""
    }

    /**
     * Ignored when either the series key or the episode URL is blank, so a blank value is never
     * stored.
     */
    private fun setSeriesLastEpisode(episodeStream: String) {
        val seriesStream = item?.streamUrl?.trim().orEmpty()
        if (seriesStream.isBlank() || episodeStream.isBlank()) return
        getSharedPreferences(SERIES_LAST_EP_PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(seriesStream, episodeStream)
            .apply()
    }

    /**
     * An empty result never matches a season key, so loadEpisodes falls back to the first season.
     */
    private fun getSeriesLastSeason(): String {
        val seriesStream = item?.streamUrl?.trim().orEmpty()
        if (seriesStream.isBlank()) return ""
        val prefs = getSharedPreferences(SERIES_LAST_SEASON_PREF, Context.MODE_PRIVATE)
        return prefs.getString(seriesStream, "") ?: ""
    }

    private fun setSeriesLastSeason(season: String) {
        val seriesStream = item?.streamUrl?.trim().orEmpty()
        if (seriesStream.isBlank() || season.isBlank()) return
        getSharedPreferences(SERIES_LAST_SEASON_PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(seriesStream, season)
            .apply()
    }

    /**
     * "S2E5: Title" gives "2". Taking the first 'E' at index 1 or less means nothing sits between
     * 'S' and 'E', so null is returned.
     */
    private fun parseSeasonFromLabel(label: String): String? {
        if (!label.startsWith("S")) return null
        val markerIdx = label.indexOf('E')
        if (markerIdx <= 1) return null
        return label.substring(1, markerIdx).trim().ifBlank { null }
    }

    /**
     * Back always closes the activity, whatever view has focus.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) { finish(); return true }
        return super.onKeyDown(keyCode, event)
    }
}
