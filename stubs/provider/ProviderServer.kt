// Stand-in for the provider's Xtream Codes panel: a small HTTP server on 127.0.0.1 (a free port)
// that computes its answers from catalogue.json beside this file. It serves player_api.php (account,
// categories, streams, vod and series info), xmltv.php with programmes laid out around the current
// time, get.php?type=m3u_plus, a silent WAV on the /live, /movie, /series and /timeshift stream paths, and
// the update manifest at /update.json.
package com.pelnotra.iptv.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ProviderServer(catalogueFile: File = File(System.getProperty("catalogue") ?: "stubs/provider/catalogue.json")) {
    private val gson = Gson()
    private val catalogue: JsonObject = gson.fromJson(catalogueFile.readText(), JsonObject::class.java)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Paths (without query) of every request, in arrival order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val account: JsonObject get() = catalogue.getAsJsonArray("accounts")[0].asJsonObject
    val user: String get() = account["username"].asString
    val pass: String get() = account["password"].asString

    fun start(): ProviderServer {
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { ex.respond(500, "text/plain", it.toString()) } }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests += path
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val segments = path.trim('/').split('/')
        when {
            path == "/player_api.php" -> ex.json(playerApi(q))
            path == "/xmltv.php" -> if (authorised(q["username"], q["password"])) ex.respond(200, "application/xml", xmltv()) else ex.respond(401, "text/plain", "")
            path == "/get.php" -> if (authorised(q["username"], q["password"])) ex.respond(200, "audio/x-mpegurl", m3u()) else ex.respond(401, "text/plain", "")
            path == "/update.json" -> ex.json(catalogue["update"])
            segments.size >= 4 && segments[0] in setOf("live", "movie", "series", "timeshift") && authorised(segments[1], segments[2]) -> stream(ex, segments[0])
            else -> ex.respond(404, "text/plain", "not found")
        }
    }

    private fun authorised(user: String?, pass: String?) =
        catalogue.getAsJsonArray("accounts").any { it.asJsonObject["username"].asString == user && it.asJsonObject["password"].asString == pass }

    private fun playerApi(q: Map<String, String>): JsonElement {
        if (!authorised(q["username"], q["password"])) return JsonObject().apply { add("user_info", JsonObject().apply { addProperty("auth", 0) }) }
        return when (q["action"]) {
            null -> JsonObject().apply {
                add("user_info", JsonObject().apply {
                    addProperty("username", q["username"])
                    addProperty("auth", 1)
                    addProperty("status", "Active")
                    // Unlike a real Xtream Codes panel, which reports the account's stored expiry,
                    // this server recomputes exp_date at every request in Unix seconds, e.g. an
                    // exp_days of 30 gives the current time plus 2,592,000.
                    addProperty("exp_date", (System.currentTimeMillis() / 1000 + account["exp_days"].asLong * 86_400).toString())
                })
                add("server_info", JsonObject().apply { addProperty("url", "127.0.0.1") })
            }
            "get_live_categories" -> catalogue["live_categories"]
            "get_vod_categories" -> catalogue["vod_categories"]
            "get_series_categories" -> catalogue["series_categories"]
            "get_live_streams" -> items("live", q["category_id"]) { o ->
                JsonObject().apply {
                    for (k in listOf("stream_id", "name", "category_id", "epg_channel_id", "tv_archive", "tv_archive_duration")) add(k, o[k])
                    addProperty("stream_type", "live")
                }
            }
            "get_vod_streams" -> items("movies", q["category_id"]) { o ->
                JsonObject().apply { for (k in listOf("stream_id", "name", "category_id", "container_extension", "rating", "genre", "plot")) add(k, o[k]) }
            }
            "get_series" -> items("series", q["category_id"]) { o ->
                JsonObject().apply { for (k in listOf("series_id", "name", "category_id", "rating", "genre", "plot")) add(k, o[k]) }
            }
            "get_vod_info" -> find("movies", "stream_id", q["vod_id"])?.let { m ->
                JsonObject().apply {
                    add("info", JsonObject().apply { for (k in listOf("name", "plot", "genre", "rating", "cast", "director", "duration", "releasedate")) add(k, m[k]) })
                    add("movie_data", JsonObject().apply { add("stream_id", m["stream_id"]); add("container_extension", m["container_extension"]) })
                }
            } ?: JsonArray()
            "get_series_info" -> find("series", "series_id", q["series_id"])?.let { s -> seriesInfo(s) } ?: JsonArray()
            else -> JsonArray()
        }
    }

    private fun items(key: String, categoryId: String?, map: (JsonObject) -> JsonObject) = JsonArray().apply {
        catalogue.getAsJsonArray(key).map { it.asJsonObject }
            .filter { categoryId.isNullOrBlank() || it["category_id"].asString == categoryId }
            .forEach { add(map(it)) }
    }

    private fun find(key: String, idField: String, id: String?): JsonObject? =
        catalogue.getAsJsonArray(key).map { it.asJsonObject }.firstOrNull { it[idField].asString == id }

    private fun episodeId(seriesId: Int, season: String, number: Int) = seriesId * 1000 + season.toInt() * 100 + number

    private fun seriesInfo(s: JsonObject) = JsonObject().apply {
        add("info", JsonObject().apply { for (k in listOf("name", "plot", "genre", "rating", "cast", "director", "episode_run_time")) add(k, s[k]) })
        add("episodes", JsonObject().apply {
            for ((season, list) in s.getAsJsonObject("seasons").entrySet()) {
                add(season, JsonArray().apply {
                    list.asJsonArray.forEachIndexed { i, e ->
                        add(JsonObject().apply {
                            // Episode ids are derived here instead of being stored as a real panel
                            // stores them: series 701, season "2", first episode gives 701 * 1000
                            // + 2 * 100 + 1 = 701201.
                            addProperty("id", episodeId(s["series_id"].asInt, season, i + 1).toString())
                            addProperty("episode_num", i + 1)
                            addProperty("title", e.asJsonArray[0].asString)
                            addProperty("container_extension", "mp4")
                            addProperty("season", season.toInt())
                            add("info", JsonObject().apply { addProperty("duration", e.asJsonArray[1].asString) })
                        })
                    }
                })
            }
        })
    }

    /**
     * Each channel repeats its programme list from six hours before the current half hour to two
     * days after it, so the guide always has past, current and future programmes.
     */
    fun programmes(channel: JsonObject, now: Long = System.currentTimeMillis()): List<Triple<String, Long, Long>> {
        val list = channel.getAsJsonArray("programmes")
        if (list.size() == 0) return emptyList()
        val halfHour = 30 * 60_000L
        var t = now / halfHour * halfHour - 6 * 3_600_000L
        val end = now + 2 * 86_400_000L
        val out = mutableListOf<Triple<String, Long, Long>>()
        var i = 0
        while (t < end) {
            val p = list[i++ % list.size()].asJsonArray
            val stop = t + p[1].asLong * 60_000L
            out += Triple(p[0].asString, t, stop)
            t = stop
        }
        return out
    }

    private fun xmltv(): String {
        val offset = catalogue["xmltv_offset"].asString
        val fmt = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT" + offset.substring(0, 3) + ":" + offset.substring(3)) }
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        for (c in catalogue.getAsJsonArray("live").map { it.asJsonObject }) {
            val id = c["epg_channel_id"].asString
            if (id.isBlank()) continue
            sb.append("  <channel id=\"$id\"><display-name>${esc(c["name"].asString)}</display-name></channel>\n")
            for ((title, start, stop) in programmes(c)) {
                sb.append("  <programme start=\"${fmt.format(Date(start))} $offset\" stop=\"${fmt.format(Date(stop))} $offset\" channel=\"$id\">")
                    .append("<title>${esc(title)}</title><desc>${esc(title)} on ${esc(c["name"].asString)}</desc></programme>\n")
            }
        }
        return sb.append("</tv>\n").toString()
    }

    private fun m3u(): String {
        val sb = StringBuilder("#EXTM3U\n")
        val cats = catalogue.getAsJsonArray("live_categories").associate { it.asJsonObject["category_id"].asString to it.asJsonObject["category_name"].asString }
        for (c in catalogue.getAsJsonArray("live").map { it.asJsonObject }) {
            sb.append("#EXTINF:-1 tvg-id=\"${c["epg_channel_id"].asString}\" tvg-name=\"${c["name"].asString}\" tvg-logo=\"\" group-title=\"${cats[c["category_id"].asString]}\",${c["name"].asString}\n")
            sb.append("$baseUrl/live/$user/$pass/${c["stream_id"].asString}.ts\n")
        }
        return sb.toString()
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Every stream path sends a silent WAV (movies and episodes a short one, live and archive
     * channels a longer one), one second of audio every 100 ms, so players learn its length and
     * recorders see a stream that lasts a moment.
     */
    private fun stream(ex: HttpExchange, kind: String) {
        val body = silentWav(catalogue[if (kind == "movie" || kind == "series") "vod_seconds" else "live_seconds"].asInt)
        ex.responseHeaders.add("Content-Type", "audio/wav")
        ex.sendResponseHeaders(200, body.size.toLong())
        runCatching {
            ex.responseBody.use { out ->
                for (offset in body.indices step 8000) {
                    out.write(body, offset, minOf(8000, body.size - offset))
                    out.flush()
                    Thread.sleep(100)
                }
            }
        }
    }

    /** 8 kHz, 8-bit mono PCM. */
    private fun silentWav(seconds: Int): ByteArray {
        val data = 8000 * seconds
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data)
        return header.array() + ByteArray(data) { 0x80.toByte() }
    }

    private fun HttpExchange.json(body: JsonElement) = respond(200, "application/json", gson.toJson(body))

    private fun HttpExchange.respond(code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
    }
}
