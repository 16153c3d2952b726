/*
 * Fetches per-period earthquake GeoJSON feeds, keeps each response on disk with its check time and
 * HTTP validators, and throttles network attempts with timestamps and failure counts in
 * SharedPreferences. cached only reads and decodes the stored copy. refresh first checks the
 * stored copy and the persisted next-allowed time, then sends a request (conditional when the
 * stored copy decodes). A 304 confirms the stored copy, a 200 replaces it, and any other result or
 * error pushes the next allowed time further out. A companion mutex shared by every instance
 * serialises all file and throttle access done by cached and refresh. countries parses an asset
 * once per process.
 */
package es.selvolin.sismo.data

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import es.selvolin.sismo.domain.Period
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// The feed's base URL. The system property "sismo.feed" points it elsewhere, as the stand-in start
// and the tests do.
private val feedBase: String get() = System.getProperty("sismo.feed", "https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary")

/**
 * Network access holds the mutex. Rate-limit responses (429/503) extend the
 * persisted backoff so the app does not retry immediately.
 */
class Repository(context: Context, private val openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }) {
    private val app = context.applicationContext
    // Keys are "next-<suffix>", the epoch millis before which no request is sent, and
    // "fail-<suffix>", the count of consecutive failures.
    private val throttle: SharedPreferences = app.getSharedPreferences("network", Context.MODE_PRIVATE)

    suspend fun countries() = withContext(Dispatchers.IO) {
        // Locks the class object because countriesCache is shared by every instance, so only the
        // first caller reads and parses the asset.
        synchronized(Repository::class.java) {
            countriesCache ?: Countries(app.assets.open("countries.geojson").bufferedReader().use { it.readText() })
                .also { countriesCache = it }
        }
    }

    // AtomicFile means an interrupted write leaves the previous content readable.
    private fun file(period: Period) = AtomicFile(File(app.filesDir, "feed-${period.suffix}.json"))
    private fun readRaw(period: Period): JSONObject? = try {
        val target = file(period)
        // Files over 40 MiB, and any read or JSON error, yield null instead of an exception.
        if (target.baseFile.length() > 41_943_040) null
        else JSONObject(target.openRead().bufferedReader().use { it.readText() })
    } catch (_: Throwable) { null }
    // The stored wrapper keeps the raw feed text under "body", which is reparsed on every read.
    private fun decode(root: JSONObject) = Snapshot(GeoJson.parse(root.getString("body")), root.getLong("checked"))

    suspend fun cached(period: Period) = withContext(Dispatchers.IO) {
        mutex.withLock { readRaw(period)?.let { runCatching { decode(it) }.getOrNull() } }
    }

    private fun write(period: Period, root: JSONObject) {
        val target = file(period)
        val out = target.startWrite()
        // failWrite discards the partial file before the exception is rethrown.
        try { out.write(root.toString().toByteArray()); target.finishWrite(out) } catch (e: Exception) { target.failWrite(out); throw e }
    }

    suspend fun refresh(period: Period): Refresh = withContext(Dispatchers.IO) {
        mutex.withLock {
            val now = System.currentTimeMillis()
            val raw = readRaw(period)
            val base = raw?.let { runCatching { decode(it) }.getOrNull() }
            val allowedAt = throttle.getLong("next-${period.suffix}", 0)
            // Remaining minutes are rounded up: for example, 90,000 ms left gives 1 + 1 = 2 min.
            if (now < allowedAt) return@withContext Refresh(base, "Próxima consulta permitida en ${(allowedAt - now) / 60_000 + 1} min", false)
            val minimum = if (period == Period.MONTH) 30 * 60_000L else 5 * 60_000L
            // The slot is reserved and committed before connecting, so even a failed request waits
            // at least 30 min for MONTH and 5 min otherwise.
            throttle.edit().putLong("next-${period.suffix}", now + minimum).commit()
            var connection: HttpURLConnection? = null
            try {
                connection = openConnection(URL("$feedBase/all_${period.suffix}.geojson")).apply {
                    connectTimeout = 15_000; readTimeout = 20_000; instanceFollowRedirects = false
                    setRequestProperty("User-Agent", "SelvolinSismo/0.2 (Android; public GeoJSON feed)")
                    setRequestProperty("Accept", "application/geo+json, application/json")
                    // Validators are sent only when the stored copy decodes, so a 304 always has a
                    // usable base.
                    if (base != null) { raw?.optString("etag")?.takeIf(String::isNotBlank)?.let { setRequestProperty("If-None-Match", it) }; raw?.optString("modified")?.takeIf(String::isNotBlank)?.let { setRequestProperty("If-Modified-Since", it) } }
                }
                val code = connection.responseCode
                // A 304 without a stored copy falls through to the non-200 error below.
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED && base != null && raw != null) {
                    raw.put("checked", now); write(period, raw); throttle.edit().putInt("fail-${period.suffix}", 0).commit()
                    return@withContext Refresh(base.copy(checkedAt = now), "Consulta confirmada · sin cambios", true)
                }
                if (code == HttpURLConnection.HTTP_UNAVAILABLE || code == 429) {
                    // Retry-After is either a number of seconds or an HTTP date
                    val header = connection.getHeaderField("Retry-After")
                    // A numeric header is clamped to one week in seconds. A date gives its
                    // distance from now. Anything else gives one hour. For example, "120" becomes
                    // 120,000 ms and is then raised to a 300,000 ms minimum.
                    val delay = header?.toLongOrNull()?.coerceIn(0, 604_800)?.times(1_000)
                        ?: runCatching { ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - now }.getOrNull()
                        ?: 3_600_000
                    throttle.edit().putLong("next-${period.suffix}", now + delay.coerceIn(minimum, 604_800_000)).commit()
                }
                // 429 and 503 also throw here, so the catch still counts them as failures.
                if (code != HttpURLConnection.HTTP_OK) throw IllegalArgumentException("USGS responde HTTP $code")
                val bytes = ByteArrayOutputStream(); connection.inputStream.use { input ->
                    val buffer = ByteArray(16_384); while (true) { val n = input.read(buffer); if (n < 0) break; if (bytes.size() + n > 33_554_432) throw IllegalArgumentException("Respuesta demasiado grande"); bytes.write(buffer, 0, n) }
                }
                val body = bytes.toString("UTF-8")
                val parsed = GeoJson.parse(body)
                if (parsed.generated > now + 5 * 60_000) throw IllegalArgumentException("Fecha del proveedor o reloj del dispositivo incorrectos")
                // A feed with the same generated time as the stored one is accepted.
                if (base != null && parsed.generated < base.feed.generated) throw IllegalArgumentException("El proveedor ha devuelto un feed anterior al guardado")
                write(period, JSONObject().put("body", body).put("checked", now)
                    .put("etag", connection.getHeaderField("ETag").orEmpty()).put("modified", connection.getHeaderField("Last-Modified").orEmpty()))
                throttle.edit().putInt("fail-${period.suffix}", 0).commit()
                Refresh(Snapshot(parsed, now), if (parsed.skipped > 0) "${parsed.skipped} registros no válidos omitidos" else "Datos recibidos de USGS", true)
            } catch (e: Exception) {
                // Exponential backoff on consecutive failures, capped at one day
                val attempts = (throttle.getInt("fail-${period.suffix}", 0) + 1).coerceAtMost(8)
                // The minimum doubles per failure up to 8 attempts and is capped at one day. With
                // 5 min the waits are 5, 10, 20, … 640 min. With 30 min the cap applies from
                // attempt 7.
                val delay = (minimum shl (attempts - 1)).coerceAtMost(24 * 60 * 60_000) + now
                // maxOf keeps a longer Retry-After wait that was already stored above.
                throttle.edit().putInt("fail-${period.suffix}", attempts).putLong("next-${period.suffix}", maxOf(delay, throttle.getLong("next-${period.suffix}", 0))).commit()
                // base may be null when nothing decodable is stored.
                Refresh(base, "No se han actualizado los datos. ${e.message?.take(120) ?: "Error de conexión"}", false)
            } finally { connection?.disconnect() }
        }
    }

    // Because these live in the companion, separate Repository instances still share one lock and
    // one parsed Countries.
    companion object { private val mutex = Mutex(); private var countriesCache: Countries? = null }
}
