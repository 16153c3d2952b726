/*
 * Validates an earthquake feed in GeoJSON and turns it into a Feed. The checks run in order: size,
 * type, status, generated time, then that the metadata count matches the feature array. Each
 * feature then goes through parseQuake. A feature that throws counts as skipped, while a
 * non-earthquake event returns null and is dropped without being counted. The remaining quakes are
 * passed through deduplicate.
 */
package es.selvolin.sismo.data

import es.selvolin.sismo.domain.Feed
import es.selvolin.sismo.domain.Point
import es.selvolin.sismo.domain.Quake
import es.selvolin.sismo.domain.deduplicate
import java.net.URI
import org.json.JSONObject

object GeoJson {
    fun parse(text: String): Feed {
        // The limit is 32 × 1024 × 1024 = 33,554,432 characters.
        require(text.length <= 32 * 1024 * 1024) { "Respuesta demasiado grande" }
        val json = JSONObject(text)
        require(json.getString("type") == "FeatureCollection") { "Formato de datos desconocido" }
        val metadata = json.getJSONObject("metadata")
        require(metadata.getInt("status") == 200) { "El proveedor no ha devuelto datos válidos" }
        val generated = metadata.getLong("generated").also { require(it > 0L) }
        val features = json.getJSONArray("features")
        // A response with more than 30,000 features, or whose count disagrees with the array, is
        // rejected as a whole.
        require(features.length() <= 30_000 && metadata.getInt("count") == features.length()) {
            "Respuesta incompleta o excesiva"
        }
        var skipped = 0
        val quakes = (0 until features.length()).mapNotNull { index ->
            try {
                parseQuake(features.getJSONObject(index))
            } catch (_: Exception) {
                skipped++
                null
            }
        }
        // An empty feed passes, while 5 features with all 5 skipped fails. With 4 of 5 skipped,
        // parsing succeeds.
        require(features.length() == 0 || skipped < features.length()) { "No se ha podido interpretar ningún evento" }
        return Feed(deduplicate(quakes), generated, skipped)
    }

    private fun parseQuake(feature: JSONObject): Quake? {
        val properties = feature.getJSONObject("properties")
        // A missing type defaults to earthquake, so such events are kept.
        if (properties.optString("type", "earthquake") != "earthquake") return null
        val geometry = feature.getJSONObject("geometry")
        require(geometry.getString("type") == "Point")
        val coordinates = geometry.getJSONArray("coordinates")
        val id = feature.getString("id").also { require(it.isNotBlank() && it.length < 200) }
        // A null magnitude is kept as null. An out-of-range value throws, so the feature counts as
        // skipped.
        val magnitude = if (properties.isNull("mag")) null else properties.getDouble("mag").also {
            require(it.isFinite() && it in -3.0..12.0)
        }
        // Depth is optional: it is null when there are only two coordinates or the third is null.
        val depth = if (coordinates.length() >= 3 && !coordinates.isNull(2)) coordinates.getDouble(2).also {
            require(it.isFinite() && it in -20.0..1000.0)
        } else null
        val time = properties.getLong("time").also { require(it > 0L) }
        val link = properties.optString("url", "")
        // Only HTTPS links to the provider's own host, without user info, are kept.
        val safeLink = runCatching { URI(link) }.getOrNull()
            ?.takeIf { it.scheme == "https" && it.host == "earthquake.usgs.gov" && it.userInfo == null }
            ?.toString()
            .orEmpty()
        // The feature id is always added, so ",us1,,us2," yields us1, us2 and the id.
        val ids = properties.optString("ids", "").split(",").filter { it.isNotBlank() }.toSet() + id
        val place = properties.optString("place", "Ubicación no especificada").take(300)
            .let { if (it == "null") "Ubicación no especificada" else it }
        return Quake(
            id = id,
            aliases = ids,
            magnitude = magnitude,
            place = place,
            time = time,
            updated = properties.optLong("updated", time),
            point = Point(coordinates.getDouble(1), coordinates.getDouble(0)),
            depthKm = depth,
            url = safeLink,
            status = properties.optString("status", "unknown"),
            magnitudeType = properties.optString("magType", "")
        )
    }
}
