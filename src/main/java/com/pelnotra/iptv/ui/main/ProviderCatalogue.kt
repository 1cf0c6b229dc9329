/*
 * Loads one playlist source into an immutable catalogue: the account expiry, the live, movie and
 * series lists, and the programme guide, and builds playback addresses from them. load takes the
 * M3U path only when an M3U address is set and the host is blank; otherwise it takes the Xtream
 * player_api path. Both paths end by merging up to two XMLTV guides into one map keyed by channel
 * id. Each player_api call tries Retrofit first. Only a non-IO error falls back to a plain HTTP
 * connection.
 */
package com.pelnotra.iptv.ui.main

import android.util.Log
import android.util.Xml
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pelnotra.iptv.ui.main.FinalTVActivity.XcCategory
import com.pelnotra.iptv.ui.main.FinalTVActivity.XcSeries
import com.pelnotra.iptv.ui.main.FinalTVActivity.XcStream
import com.pelnotra.iptv.ui.main.FinalTVActivity.XcVodStream
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.xmlpull.v1.XmlPullParser
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Everything one playlist source serves: the account's expiry, live, movie and series lists and
 * the EPG by channel id. [load] reads it off the main thread; a refused account throws
 * IllegalStateException, an unreachable server IOException.
 */
class ProviderCatalogue(
    val profile: PlaylistProfile,
    val expDate: String,
    val liveCategories: List<XcCategory>,
    val liveStreams: List<XcStream>,
    val vodCategories: List<XcCategory>,
    val vodStreams: List<XcVodStream>,
    val seriesCategories: List<XcCategory>,
    val series: List<XcSeries>,
    val epg: Map<String, List<EpgProgramme>>
) {
    /**
     * Normalized the same way loadXtream normalizes it, so stream addresses and API calls share
     * one base that ends in "/".
     */
    private val base = normalizeBase(profile.host)
    private val user = profile.user
    private val pass = profile.pass

    fun liveUrl(s: XcStream): String = s.direct_source?.takeIf { it.isNotBlank() }
        ?: "${base}live/$user/$pass/${s.stream_id}.${profile.outputFormat.ifBlank { "ts" }}"

    /**
     * A null or blank container_extension falls back to "mp4".
     */
    fun movieUrl(v: XcVodStream): String =
        "${base}movie/$user/$pass/${v.stream_id}.${v.container_extension?.ifBlank { null } ?: "mp4"}"

    /** Archive address of a programme that started at [startMs] and lasts [minutes]. */
    fun timeshiftUrl(s: XcStream, startMs: Long, minutes: Long): String {
        // No time zone is set on the format, so the hour and minute are in the device's default
        // zone.
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(startMs))
        return "${base}timeshift/$user/$pass/$minutes/$start/${s.stream_id}.ts"
    }

    /**
     * A null channel id looks up the "" key. An unknown channel gives an empty list.
     */
    fun programmes(s: XcStream): List<EpgProgramme> = epg[s.epg_channel_id.orEmpty()].orEmpty()

    /**
     * The interval is half-open: a programme is current from its startMs up to, but not including,
     * its stopMs. Lists from loadEpg are sorted by start, so the earliest match wins.
     */
    fun currentProgramme(s: XcStream, now: Long): EpgProgramme? =
        programmes(s).firstOrNull { it.startMs <= now && now < it.stopMs }

    /**
     * Gives an empty string when no category has that id.
     */
    fun categoryName(categories: List<XcCategory>, id: String?): String =
        categories.firstOrNull { it.category_id == id }?.category_name.orEmpty()

    /**
     * Returns the raw body so the caller parses it with Gson. A null action leaves the action
     * parameter out, which yields the account info.
     */
    interface XcApi {
        @GET("player_api.php")
        fun playerApi(
            @Query("username") username: String,
            @Query("password") password: String,
            @Query("action") action: String?
        ): Call<ResponseBody>
    }

    companion object {
        private val gson = Gson()

        fun normalizeBase(host: String): String {
            var base = host.trim().removeSuffix("/").substringBefore("?")
            base = base.removeSuffix("/player_api.php").removeSuffix("/get.php")
            if (!base.startsWith("http://") && !base.startsWith("https://")) base = "http://$base"
            return base.trimEnd('/') + "/"
        }

        /**
         * A non-blank host always takes precedence over an M3U address.
         */
        fun load(p: PlaylistProfile): ProviderCatalogue =
            if (p.m3uUrl.isNotBlank() && p.host.isBlank()) loadM3u(p) else loadXtream(p)

        private fun loadXtream(p: PlaylistProfile): ProviderCatalogue {
            val base = normalizeBase(p.host)
            val api = Retrofit.Builder()
                .baseUrl(base)
                .client(OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build())
                .build()
                .create(XcApi::class.java)
            // An IOException is rethrown so an unreachable server reaches the caller. Any other
            // failure is retried over a plain connection, and an IOException from that retry also
            // propagates.
            fun call(action: String?): String = try {
                val resp = api.playerApi(p.user, p.pass, action).execute()
                // Throwing inside the try lands in the first catch, so an HTTP error status never
                // uses the fallback.
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code()}")
                resp.body()?.string().orEmpty()
            } catch (e: IOException) {
                throw e
            } catch (e: Throwable) {
                // Retrofit can fail on some devices; the plain connection below is the fallback.
                Log.e("EPG", "player_api failed (Throwable): ${e.message}")
                fetch(base + "player_api.php?username=${enc(p.user)}&password=${enc(p.pass)}" +
                    (action?.let { "&action=$it" } ?: ""))
            }
            val userInfo = gson.fromJson(call(null), JsonObject::class.java)?.getAsJsonObject("user_info")
            // A missing user_info block or an auth value other than 1 stops the load before any
            // list is fetched.
            if (userInfo == null || userInfo.get("auth")?.asInt != 1) throw IllegalStateException("account refused")
            // A JSON null or absent exp_date becomes "".
            val exp = userInfo.get("exp_date")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            // A profile's own EPG address replaces the provider's xmltv.php.
            val epgUrl = p.epgUrl.ifBlank { base + "xmltv.php?username=${enc(p.user)}&password=${enc(p.pass)}" }
            // The lists are fetched one after another in argument order, and any failure aborts
            // the whole load. EPG failures are the exception, because loadEpg only logs them.
            return ProviderCatalogue(
                p, exp,
                gson.fromJson(call("get_live_categories"), XcCachedCategoriesType().type),
                gson.fromJson(call("get_live_streams"), XcCachedStreamsType().type),
                gson.fromJson(call("get_vod_categories"), XcVodCategoryFirstType().type),
                gson.fromJson(call("get_vod_streams"), XcVodStreamType().type),
                gson.fromJson(call("get_series_categories"), XcVodCategorySecondType().type),
                gson.fromJson(call("get_series"), XcVodSeriesType().type),
                loadEpg(listOf(epgUrl, p.extraEpgUrl))
            )
        }

        private fun loadM3u(p: PlaylistProfile): ProviderCatalogue {
            val streams = mutableListOf<XcStream>()
            var info: String? = null
            // The whole playlist is read into memory before parsing.
            for (line in fetch(p.m3uUrl).lineSequence().map { it.trim() }) {
                // Keeps the latest #EXTINF line. The next non-empty line that is not a comment is
                // taken as its stream address.
                if (line.startsWith("#EXTINF")) {
                    info = line
                } else if (line.isNotEmpty() && !line.startsWith("#") && info != null) {
                    // stream_id is the 1-based position, so the third entry gets 3. The name is
                    // the text after the last comma, so `#EXTINF:-1 group-title="News",Channel
                    // One` yields "Channel One".
                    streams += XcStream(
                        stream_id = streams.size + 1,
                        name = info.substringAfterLast(','),
                        stream_icon = m3uAttr(info, "tvg-logo"),
                        epg_channel_id = m3uAttr(info, "tvg-id"),
                        category_id = m3uAttr(info, "group-title"),
                        direct_source = line
                    )
                    // Clearing info means a URL line with no #EXTINF before it is skipped.
                    info = null
                }
            }
            // Each distinct non-blank group title becomes a category whose id and name are both
            // the title, in first-seen order.
            val groups = streams.mapNotNull { it.category_id?.ifBlank { null } }.distinct()
            // M3U sources have no expiry and no movies or series.
            return ProviderCatalogue(
                p, "", groups.map { XcCategory(it, it) }, streams, emptyList(), emptyList(), emptyList(), emptyList(),
                loadEpg(listOf(p.epgUrl, p.extraEpgUrl))
            )
        }

        /**
         * Matches only double-quoted values and takes the first one. A missing attribute gives
         * null.
         */
        private fun m3uAttr(info: String, name: String): String? =
            Regex("$name=\"([^\"]*)\"").find(info)?.groupValues?.get(1)

        /** Both EPG sources are merged; a programme that both list is kept once. */
        private fun loadEpg(urls: List<String>): Map<String, List<EpgProgramme>> {
            // Both sources fill this one map.
            val byChannel = HashMap<String, MutableList<EpgProgramme>>()
            for (url in urls.filter { it.isNotBlank() }) {
                // A failing source is logged and skipped. Programmes it added before failing stay
                // in the map, because parseXmltv writes into the map as it goes.
                runCatching { open(url).use { parseXmltv(it, byChannel) } }
                    .onFailure { Log.w("EPG", "EPG load failed for $url: ${it.message}") }
            }
            // Duplicates are detected by start time alone, and the first one seen is kept, so the
            // earlier address wins.
            return byChannel.mapValues { (_, list) -> list.distinctBy { it.startMs }.sortedWith(EpgStartMsComparator()) }
        }

        /**
         * The parser state below is carried across events. Each programme's values are reset at
         * its start tag and stored at its end tag.
         */
        fun parseXmltv(input: InputStream, into: MutableMap<String, MutableList<EpgProgramme>>) {
            val parser = Xml.newPullParser()
            parser.setInput(input, null)
            var channel = ""
            var start = 0L
            var stop = 0L
            var title = ""
            var desc = ""
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Any title or desc element overwrites the current value, wherever it appears.
                if (parser.eventType == XmlPullParser.START_TAG) when (parser.name) {
                    "programme" -> {
                        channel = parser.getAttributeValue(null, "channel").orEmpty()
                        start = parseXmltvTime(parser.getAttributeValue(null, "start"))
                        stop = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                        title = ""
                        desc = ""
                    }
                    "title" -> title = parser.nextText()
                    "desc" -> desc = parser.nextText()
                } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "programme" && stop > start && start > 0) {
                    // Reached only when start is positive and stop is later than start. A time
                    // that cannot be parsed becomes 0, so that programme is dropped.
                    into.getOrPut(channel) { mutableListOf() } += EpgProgramme(channel, title, start, stop, desc)
                }
            }
        }

        /** XMLTV times are "yyyyMMddHHmmss +hhmm"; a time without its offset is read as UTC. */
        fun parseXmltvTime(value: String?): Long {
            val v = value?.trim().orEmpty()
            // A value shorter than the 14 date digits gives 0, which parseXmltv treats as invalid.
            if (v.length < 14) return 0L
            // Any non-blank text after the 14 digits is taken as the zone offset.
            val withZone = v.length > 14 && v.substring(14).isNotBlank()
            val format = SimpleDateFormat(if (withZone) "yyyyMMddHHmmss Z" else "yyyyMMddHHmmss", Locale.US)
            if (!withZone) format.timeZone = TimeZone.getTimeZone("UTC")
            // The input is rebuilt with exactly one space before the offset, so both "...00+0200"
            // and "...00 +0200" parse. A parse failure gives 0.
            return runCatching { format.parse(if (withZone) v.substring(0, 14) + " " + v.substring(14).trim() else v)!!.time }
                .getOrDefault(0L)
        }

        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        /**
         * The caller owns and must close the returned stream.
         */
        private fun open(url: String): InputStream {
            val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            // Any status other than exactly 200 raises an IOException.
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode} for $url")
            return conn.inputStream
        }

        /**
         * Reads the whole body as UTF-8 text and closes the stream.
         */
        private fun fetch(url: String): String = open(url).bufferedReader().use { it.readText() }
    }
}
