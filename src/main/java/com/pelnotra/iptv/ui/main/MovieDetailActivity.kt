/*
 * Shows the details of one movie that the caller hands over through the companion's pendingItem.
 * It first fills the screen from that data, then enriches it with a background player API request.
 * onCreate finishes at once if pendingItem is null; otherwise it binds the views, restores the My
 * List state from shared preferences and starts fetchMovieInfo. That method tries Retrofit, falls
 * back to a manual HttpURLConnection request if Retrofit throws, and applies the result on the UI
 * thread while the activity is still alive. Play stores one PlayerChannel and an optional resume
 * position in PlayerActivity's companion fields before starting it, and the external button sends
 * the stream URL to another app; both need the paid flag in preferences.
 */
package com.pelnotra.iptv.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.pelnotra.iptv.R
import com.pelnotra.iptv.util.DeviceUtils

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

class MovieDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Read once in onCreate, so the caller must set it before starting this activity; nothing
         * here clears it afterwards.
         */
        var pendingItem: ChannelData? = null
        /**
         * If any of these three is blank, fetchMovieInfo returns without a request and the screen
         * keeps only the passed-in data.
         */
        var xcHost: String = ""
        var xcUser: String = ""
        var xcPass: String = ""
        /**
         * Preferences file holding resume positions, keyed by the stream URL's hashCode as a
         * string; see getResumePosition.
         */
        private const val RESUME_PREF = "resume_prefs"
    }

    private var item: ChannelData? = null
    /**
     * Mirrors whether myListKey() is in the "my_list" string set; set in onCreate and flipped by
     * toggleMyList.
     */
    private var isInMyList = false

    private lateinit var btnBack: ImageView
    private lateinit var headerBar: View
    private lateinit var movieBackdrop: ImageView
    private lateinit var moviePoster: ImageView
    private lateinit var movieTitle: TextView
    private lateinit var movieMeta: TextView
    private lateinit var movieDescription: TextView
    private lateinit var movieCast: TextView
    private lateinit var movieDirector: TextView
    private lateinit var btnPlay: TextView
    private lateinit var btnExternalPlayer: TextView
    private lateinit var btnMyList: TextView
    private lateinit var movieLoading: ProgressBar

    /**
     * Joins name, stream URL and category with '|', e.g. "Film|…/42.mp4|Action"; items with the
     * same three fields share one entry, and a null item yields "", which toggleMyList treats as
     * nothing to toggle.
     */
    private fun myListKey(): String = item?.let { "${it.name}|${it.streamUrl}|${it.category}" } ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_detail)

        // When there is no item, the activity finishes and onCreate returns before any view is
        // looked up.
        item = pendingItem ?: run { finish(); return }

        btnBack           = findViewById(R.id.btnBack)
        headerBar         = findViewById(R.id.headerBar)
        movieBackdrop     = findViewById(R.id.movieBackdrop)
        moviePoster       = findViewById(R.id.moviePoster)
        movieTitle        = findViewById(R.id.movieTitle)
        movieMeta         = findViewById(R.id.movieMeta)
        movieDescription  = findViewById(R.id.movieDescription)
        movieCast         = findViewById(R.id.movieCast)
        movieDirector     = findViewById(R.id.movieDirector)
        btnPlay            = findViewById(R.id.btnPlay)
        btnExternalPlayer  = findViewById(R.id.btnExternalPlayer)
        btnMyList          = findViewById(R.id.btnMyList)
        movieLoading      = findViewById(R.id.movieLoading)

        // The header with its back button is shown only on phones; on other devices, back is
        // handled through onKeyDown.
        headerBar.visibility = if (DeviceUtils.isPhone(this)) View.VISIBLE else View.GONE

        // Load My List state
        val prefs = getSharedPreferences("xc_prefs", MODE_PRIVATE)
        // getStringSet can return null, so an empty set stands in, and the check then reports
        // false.
        val myListSet = prefs.getStringSet("my_list", emptySet()) ?: emptySet()
        isInMyList = myListSet.contains(myListKey())

        // Non-null here because a null item made onCreate return above.
        bindBasicInfo(item!!)
        updateMyListButton()

        btnBack.setOnClickListener { finish() }
        btnPlay.setOnClickListener { playMovie() }
        btnExternalPlayer.setOnClickListener { openInExternalPlayer() }
        btnMyList.setOnClickListener { toggleMyList() }

        btnPlay.requestFocus()
        // The label depends on a saved resume position; onResume repeats this so the label updates
        // after returning from the player.
        updatePlayButtonLabel()

        // Fetch full movie info from server
        fetchMovieInfo()
    }

    // ── Bind passed-in data (available instantly) ──

    private fun bindBasicInfo(channel: ChannelData) {
        movieTitle.text = channel.name

        // Non-blank genre, "★ rating" and runtime are joined with "  ·  ", e.g. genre "Drama",
        // rating "7.5", blank runtime gives "Drama  ·  ★ 7.5"; if all three are blank, the
        // category is shown instead.
        val meta = buildList {
            if (!channel.genre.isNullOrBlank())   add(channel.genre)
            if (!channel.rating.isNullOrBlank())   add("★ ${channel.rating}")
            if (!channel.runtime.isNullOrBlank())  add(channel.runtime)
        }.joinToString("  ·  ")
        movieMeta.text = meta.ifBlank { channel.category }

        // A description equal to the literal "Movie" is skipped, so the view keeps its layout
        // visibility.
        if (!channel.description.isNullOrBlank() && channel.description != "Movie") {
            movieDescription.text = channel.description
            movieDescription.visibility = View.VISIBLE
        }

        // The poster shows the app logo while loading and when the load fails.
        if (!channel.logoUrl.isNullOrBlank()) {
            Glide.with(moviePoster)
                .load(channel.logoUrl)
                .transition(DrawableTransitionOptions.withCrossFade(220))
                .placeholder(R.drawable.iptv_logo)
                .error(R.drawable.iptv_logo)
                .into(moviePoster)
        }
        // The logo is used only when backdropUrl is null; a blank but non-null backdropUrl skips
        // the backdrop entirely.
        val backdropUrl = channel.backdropUrl ?: channel.logoUrl
        if (!backdropUrl.isNullOrBlank()) {
            Glide.with(movieBackdrop)
                .load(backdropUrl)
                .transition(DrawableTransitionOptions.withCrossFade(220))
                .into(movieBackdrop)
        }
    }

    // ── Fetch rich metadata from server API ──

    interface VodApi {
        /**
         * Resolved against the base from normalizeBase, giving
         * player_api.php?username=…&password=…&action=…&vod_id=….
         */
        @GET("player_api.php")
        fun getVodInfo(
            @Query("username") username: String,
            @Query("password") password: String,
            @Query("action") action: String,
            @Query("vod_id") vodId: Int
        ): Call<ApiVodInfo>
    }

    /**
     * Gson maps the response's "info" object here; keys missing from the JSON stay at their null
     * defaults.
     */
    data class ApiVodInfo(val info: ApiVodInfoDetail? = null)

    /**
     * The snake_case property names match the JSON keys, because Gson maps by field name here with
     * no annotations.
     */
    data class ApiVodInfoDetail(
        val name: String? = null,
        val plot: String? = null,
        val genre: String? = null,
        val rating: String? = null,
        val cast: String? = null,
        val director: String? = null,
        val duration: String? = null,
        val duration_secs: Int? = null,
        val releasedate: String? = null,
        val movie_image: String? = null,
        val cover_big: String? = null,
        val backdrop_path: List<String>? = null,
        val tmdb_id: String? = null
    )

    /**
     * Needs a numeric stream id taken from the URL; without one, no request is made and the
     * spinner is never shown.
     */
    private fun fetchMovieInfo() {
        if (xcHost.isBlank() || xcUser.isBlank() || xcPass.isBlank()) return
        val itm = item ?: return
        // Extract stream_id from stream URL (last path segment)
        val streamId = extractStreamId(itm.streamUrl) ?: return

        /**
         * Shown before the thread starts; every path inside the thread hides it again unless the
         * activity is finishing or destroyed.
         */
        movieLoading.visibility = View.VISIBLE
        Thread {
            try {
                val api = createApi(xcHost)
                // On any failure, including Error types, fall back to a manual request
                val detail: ApiVodInfoDetail? = try {
                    // A blocking call, run on this background thread; a non-2xx reply gives a null
                    // body, so detail is null, and the manual fallback runs only when this call
                    // throws.
                    val resp = api.getVodInfo(xcUser, xcPass, "get_vod_info", streamId).execute()
                    resp.body()?.info
                } catch (e: Throwable) {
                    Log.e("EPG", "Movie info fetch failed (Throwable): ${e.message}")
                    // The fallback's result, which may itself be null, becomes detail.
                    fetchMovieInfoManual(xcHost, xcUser, xcPass, streamId)
                }
                runOnUiThread {
                    // Views are not touched once the activity is finishing or destroyed, because
                    // the request may outlive the screen.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    movieLoading.visibility = View.GONE
                    if (detail != null) {
                        applyMovieInfo(detail)
                    }
                }
            } catch (e: Throwable) {
                // The outer catch covers failures outside the inner try, such as createApi
                // throwing; in that case no manual fallback is tried.
                android.util.Log.w("MOVIE", "fetchMovieInfo failed: ${e.message}")
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    movieLoading.visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * Builds the same request by hand with URL-encoded credentials, runs on the caller's thread,
     * and returns null for any non-200 status or exception.
     */
    private fun fetchMovieInfoManual(
        host: String, username: String, password: String, streamId: Int
    ): ApiVodInfoDetail? {
        val base = normalizeBase(host)
        val urlStr = "${base}player_api.php" +
            "?username=${java.net.URLEncoder.encode(username, "UTF-8")}" +
            "&password=${java.net.URLEncoder.encode(password, "UTF-8")}" +
            "&action=get_vod_info&vod_id=$streamId"
        var conn: java.net.HttpURLConnection? = null
        return try {
            conn = java.net.URL(urlStr).openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            // Reading responseCode performs the request, so a connection error throws here and is
            // caught below.
            if (conn.responseCode != 200) null
            else {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                // Gson returns null for an empty body, so the safe call yields null rather than
                // failing.
                val info = com.google.gson.Gson()
                    .fromJson(body, ApiVodInfo::class.java)
                info?.info
            }
        } catch (e: Exception) {
            Log.e("EPG", "Manual movieInfo fetch failed: ${e.message}")
            null
        } finally {
            // Runs on every path, including the non-200 and exception cases.
            conn?.disconnect()
        }
    }

    /**
     * Only non-blank server fields replace what bindBasicInfo showed; blank or missing ones leave
     * the earlier text and images in place.
     */
    private fun applyMovieInfo(detail: ApiVodInfoDetail) {
        detail.plot?.takeIf { it.isNotBlank() }?.let { movieDescription.text = it; movieDescription.visibility = View.VISIBLE }

        val genre  = detail.genre?.takeIf { it.isNotBlank() }
        val rating = detail.rating?.takeIf { it.isNotBlank() }
        val cast   = detail.cast?.takeIf { it.isNotBlank() }
        val dir    = detail.director?.takeIf { it.isNotBlank() }
        val dur    = detail.duration?.takeIf { it.isNotBlank() }
        val year   = detail.releasedate?.takeIf { it.isNotBlank() }

        // Update title from server if available
        if (!detail.name.isNullOrBlank()) movieTitle.text = detail.name

        // Meta is replaced only when at least one part exists, so an empty reply keeps the basic
        // meta line.
        buildList {
            genre?.let  { add(it) }
            rating?.let { add("★ $it") }
            dur?.let    { add(it) }
            // Only the first four characters are kept, e.g. "2019-05-03" becomes "2019".
            year?.let   { add(it.take(4)) }
        }.takeIf { it.isNotEmpty() }?.let { movieMeta.text = it.joinToString("  ·  ") }

        cast?.let {
            movieCast.text = "Cast: $it"
            movieCast.visibility = View.VISIBLE
        }
        dir?.let {
            movieDirector.text = "Director: $it"
            movieDirector.visibility = View.VISIBLE
        }

        // Load images from server
        val backdrop = (detail.backdrop_path?.firstOrNull()?.takeIf { it.isNotBlank() }
            ?: detail.cover_big?.takeIf { it.isNotBlank() }
            ?: detail.movie_image?.takeIf { it.isNotBlank() })
        if (!backdrop.isNullOrBlank()) {
            Glide.with(movieBackdrop)
                .load(backdrop)
                .transition(DrawableTransitionOptions.withCrossFade(220))
                .into(movieBackdrop)
        }
        val poster = (detail.movie_image?.takeIf { it.isNotBlank() }
            ?: detail.cover_big?.takeIf { it.isNotBlank() })
        if (!poster.isNullOrBlank()) {
            Glide.with(moviePoster)
                .load(poster)
                .transition(DrawableTransitionOptions.withCrossFade(220))
                .placeholder(R.drawable.iptv_logo)
                .error(R.drawable.iptv_logo)
                .into(moviePoster)
        }
    }

    // ── Actions ──

    private fun hasPremiumEntitlement(): Boolean {
        // Missing key reads as false, which blocks both play actions.
        val prefs = getSharedPreferences("xc_prefs", MODE_PRIVATE)
        return prefs.getBoolean("is_paid_annual_fee", false)
    }

    private fun playMovie() {
        if (!hasPremiumEntitlement()) {
            Toast.makeText(this, getString(R.string.premium_required_message), Toast.LENGTH_LONG).show()
            return
        }

        val url = item?.streamUrl
        if (url.isNullOrBlank()) {
            Toast.makeText(this, "Stream not available", Toast.LENGTH_SHORT).show()
            return
        }

        val resumePos = getResumePosition(url)
        // A positive position passes this URL with the offset; otherwise the fields are reset to
        // "" and -1 so a value left by an earlier movie is not reused.
        if (resumePos > 0) {
            com.pelnotra.iptv.ui.player.PlayerActivity.pendingStartStreamUrl = url
            com.pelnotra.iptv.ui.player.PlayerActivity.pendingStartPositionMs = resumePos
        } else {
            com.pelnotra.iptv.ui.player.PlayerActivity.pendingStartStreamUrl = ""
            com.pelnotra.iptv.ui.player.PlayerActivity.pendingStartPositionMs = -1L
        }

        // program takes the current meta text, which may already hold the server-updated line.
        val playerChannel = PlayerChannel(
            name = item?.name.orEmpty(),
            program = movieMeta.text?.toString().orEmpty(),
            streamUrl = url,
            logoUrl = item?.logoUrl,
            programTimeLabel = "",
            durationLabel = "",
            progressPercent = 0,
            slots = emptyList(),
            category = item?.category.orEmpty()
        )
        // The player gets a one-item list starting at index 0.
        com.pelnotra.iptv.ui.player.PlayerActivity.pendingChannels = listOf(playerChannel)
        com.pelnotra.iptv.ui.player.PlayerActivity.pendingIndex = 0
        startActivity(Intent(this, com.pelnotra.iptv.ui.player.PlayerActivity::class.java))
    }

    private fun updatePlayButtonLabel() {
        val url = item?.streamUrl.orEmpty()
        val hasResume = getResumePosition(url) > 0
        btnPlay.text = if (hasResume) "Resume" else "Play"
    }

    private fun openInExternalPlayer() {
        if (!hasPremiumEntitlement()) {
            Toast.makeText(this, getString(R.string.premium_required_message), Toast.LENGTH_LONG).show()
            return
        }

        val streamUrl = item?.streamUrl.orEmpty()
        if (streamUrl.isBlank()) {
            Toast.makeText(this, "Stream not available", Toast.LENGTH_SHORT).show()
            return
        }

        // FLAG_ACTIVITY_NEW_TASK starts the external app in its own task; the "title" extra
        // carries the movie name.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(streamUrl), "video/*")
            putExtra("title", item?.name.orEmpty())
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        if (intent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, getString(R.string.external_player_not_found), Toast.LENGTH_SHORT).show()
            return
        }

        // runCatching turns an exception thrown by startActivity into a toast.
        runCatching { startActivity(intent) }
            .onFailure {
                Toast.makeText(this, getString(R.string.external_player_open_failed), Toast.LENGTH_SHORT).show()
            }
    }

    private fun getResumePosition(streamUrl: String): Long {
        if (streamUrl.isBlank()) return 0L
        val prefs = getSharedPreferences(RESUME_PREF, MODE_PRIVATE)
        // The key is the URL's hashCode as a decimal string; a missing key returns 0, which
        // callers read as no resume.
        return prefs.getLong(streamUrl.hashCode().toString(), 0L)
    }

    override fun onResume() {
        super.onResume()
        updatePlayButtonLabel()
    }

    private fun updateMyListButton() {
        btnMyList.text = if (isInMyList) "✓ In My List" else "+ My List"
    }

    private fun toggleMyList() {
        val key = myListKey()
        if (key.isBlank()) return
        val prefs = getSharedPreferences("xc_prefs", MODE_PRIVATE)
        // The set from getStringSet is copied before editing, since the platform's set must not be
        // modified in place.
        val set = (prefs.getStringSet("my_list", emptySet()) ?: emptySet()).toMutableSet()
        if (isInMyList) {
            set.remove(key)
            isInMyList = false
        } else {
            set.add(key)
            isInMyList = true
        }
        prefs.edit().putStringSet("my_list", set).apply()
        updateMyListButton()
        val msg = if (isInMyList) R.string.added_to_my_list else R.string.removed_from_my_list
        Toast.makeText(this, getString(msg), Toast.LENGTH_SHORT).show()
    }

    private fun extractStreamId(streamUrl: String): Int? {
        // "…/movie/u/p/12345.mkv" gives "12345.mkv", then "12345", then 12345; with no dot the
        // whole segment is parsed, and any non-numeric segment returns null.
        val seg = streamUrl.substringAfterLast('/').substringBeforeLast('.')
        return seg.toIntOrNull()
    }

    /**
     * A new client and Retrofit instance are built on each call, with 30 s connect and 60 s read
     * timeouts.
     */
    private fun createApi(host: String): VodApi {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(normalizeBase(host))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(VodApi::class.java)
    }

    private fun normalizeBase(host: String): String {
        var base = host.trim().removeSuffix("/")
        base = base.substringBefore("?")
        base = base.removeSuffix("/player_api.php").removeSuffix("/get.php")
        if (!base.startsWith("http://") && !base.startsWith("https://")) base = "http://$base"
        return base.trimEnd('/') + "/"
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back always closes this screen and consumes the key event.
        if (keyCode == KeyEvent.KEYCODE_BACK) { finish(); return true }
        return super.onKeyDown(keyCode, event)
    }
}
