// A stand-in for the USGS summary feed, which can't be reached here. It serves all_day, all_week and
// all_month.geojson on 127.0.0.1, built from an events file: one event a line,
// "place; magnitude; latitude; longitude; depth km; how long ago[; id]", ago like 30m, 5h or 3d,
// magnitude "-" for none. Blank lines and lines starting with # are skipped.
package es.selvolin.sismo.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class FeedServer(private val events: File, private val port: Int = 0) {
    private class Event(val id: String, val place: String, val mag: Double?, val lat: Double, val lon: Double, val depth: Double, val time: Long)

    private var server: HttpServer? = null
    private var stamp: Pair<Long, Long>? = null
    private var loaded = emptyList<Event>()

    /** What the system property "sismo.feed" is set to. */
    val base: String get() = "http://127.0.0.1:${server!!.address.port}/summary"

    // Times are the load moment minus "ago", so they stay put until the file changes.
    @Synchronized private fun current(): List<Event> {
        val key = events.lastModified() to events.length()
        if (key != stamp) {
            val now = System.currentTimeMillis()
            loaded = events.readLines().withIndex().filter { (_, l) -> l.isNotBlank() && !l.trim().startsWith("#") }
                .map { (n, l) -> runCatching { parse(l, now) }.getOrElse { throw IllegalArgumentException("${events.name}:${n + 1}: $l (${it.message})") } }
            stamp = key
        }
        return loaded
    }

    private fun parse(line: String, now: Long): Event {
        val f = line.split(";").map { it.trim() }
        require(f.size in 6..7) { "se esperan 6 o 7 campos" }
        fun num(s: String) = s.replace(',', '.').toDouble()
        val unit = mapOf('s' to 1_000L, 'm' to 60_000L, 'h' to 3_600_000L, 'd' to 86_400_000L)[f[5].last()] ?: error("unidad de tiempo: s, m, h o d")
        val id = f.getOrNull(6) ?: "sl" + "%08x".format("${f[0]}|${f[2]}|${f[3]}".hashCode())
        return Event(id, f[0], if (f[1] == "-") null else num(f[1]), num(f[2]), num(f[3]), num(f[4]), now - (num(f[5].dropLast(1)) * unit).toLong())
    }

    private fun feature(e: Event) = JSONObject()
        .put("type", "Feature").put("id", e.id)
        .put("properties", JSONObject()
            .put("mag", e.mag ?: JSONObject.NULL).put("place", e.place).put("time", e.time).put("updated", e.time)
            .put("url", "https://earthquake.usgs.gov/earthquakes/eventpage/${e.id}").put("ids", ",${e.id},")
            .put("status", "reviewed").put("magType", if ((e.mag ?: 0.0) >= 4.5) "mww" else "ml")
            .put("type", "earthquake").put("title", "M ${e.mag ?: "?"} - ${e.place}"))
        .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(e.lon).put(e.lat).put(e.depth)))

    private fun answer(x: HttpExchange): Unit = try {
        val name = x.requestURI.path.removePrefix("/summary/all_").removeSuffix(".geojson")
        val days = mapOf("day" to 1, "week" to 7, "month" to 30)[name]
        val now = System.currentTimeMillis()
        val features = JSONArray()
        if (days != null) current().filter { now - it.time in 0..days * 86_400_000L }.sortedByDescending { it.time }.forEach { features.put(feature(it)) }
        // The ETag follows the events only, not "generated", so an unchanged file gives a 304.
        val etag = "\"%08x\"".format(features.toString().hashCode())
        if (days != null) x.responseHeaders.add("ETag", etag)
        if (days == null) send(x, 404, null)
        else if (x.requestHeaders.getFirst("If-None-Match") == etag) send(x, 304, null)
        else send(x, 200, JSONObject().put("type", "FeatureCollection")
            .put("metadata", JSONObject().put("generated", now).put("url", "$base/all_$name.geojson")
                .put("title", "USGS All Earthquakes, Past ${name.replaceFirstChar(Char::uppercase)}").put("status", 200).put("count", features.length()))
            .put("features", features).toString().toByteArray())
    } catch (e: Exception) {
        // A broken line in the file answers 500, with that line as the body.
        send(x, 500, e.message.orEmpty().toByteArray())
    } finally { x.close() }

    private fun send(x: HttpExchange, code: Int, body: ByteArray?) {
        if (body != null && code == 200) x.responseHeaders.add("Content-Type", "application/geo+json; charset=utf-8")
        x.sendResponseHeaders(code, body?.size?.toLong() ?: -1)
        body?.let { x.responseBody.write(it) }
    }

    fun start(): FeedServer = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { createContext("/") { answer(it) }; start() }
    }

    fun stop() { server?.stop(0); server = null }
}
