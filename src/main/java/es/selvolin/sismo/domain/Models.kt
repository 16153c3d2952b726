/*
 * Domain helpers for a quake list. filterEvents keeps events inside the period window that match
 * the magnitude bounds, the accent-free text query, the country and the radius, then sorts them.
 * deduplicate keeps only the most recently updated event for overlapping ids and aliases.
 * qualifies decides whether a quake triggers an alert under the preferences. cluster projects
 * quakes onto screen cells for map dots.
 */
package es.selvolin.sismo.domain

import java.text.Normalizer
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

// Great-circle distance (haversine) using the mean Earth radius.
fun distanceKm(a: Point, b: Point): Double {
    val lat = Math.toRadians(b.lat - a.lat)
    val lon = Math.toRadians(b.lon - a.lon)
    val h = Math.sin(lat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * Math.sin(lon / 2).pow(2)
    return 6371.0088 * 2 * asin(sqrt(h.coerceIn(0.0, 1.0)))
}
// Lowercases and strips diacritics so searches ignore case and accents.
fun String.searchKey(): String = Normalizer.normalize(lowercase(Locale.ROOT), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

fun filterEvents(events: List<Quake>, f: Filters, period: Period, now: Long): List<Quake> {
    val q = f.query.searchKey().trim()
    return events.asSequence().filter { e ->
        val inRange = e.time >= now - period.days * 86_400_000L && e.time <= now + 300_000L
        // Quakes without a magnitude pass only when the bounds are exactly -2.0 and 10.0.
        val magnitudeOk = e.magnitude?.let { m -> m in f.min..f.max } ?: (f.min == -2.0 && f.max == 10.0)
        inRange && magnitudeOk &&
                (q.isEmpty() || "${e.place} ${e.country} ${e.id}".searchKey().contains(q)) &&
                (f.country.isEmpty() || e.country == f.country) &&
                (f.center == null || f.radiusKm == null || distanceKm(f.center, e.point) <= f.radiusKm)
    }.let { s ->
        when (f.sort) {
            Sort.DATE -> s.sortedByDescending { it.time }
            Sort.MAGNITUDE -> s.sortedWith(compareByDescending<Quake> { it.magnitude ?: -99.0 }.thenByDescending { it.time })
            // Without a center, distance sorting falls back to newest first.
            Sort.DISTANCE -> f.center?.let { center -> s.sortedBy { distanceKm(center, it.point) } } ?: s.sortedByDescending { it.time }
        }
    }.toList()
}

fun deduplicate(events: List<Quake>): List<Quake> {
    val seen = mutableSetOf<String>()
    // Sorting newest update first means an event is kept only if none of its keys appeared in a
    // more recently updated one, and its keys are recorded either way.
    return events.sortedByDescending { it.updated }.filter { e ->
        val keys = e.aliases + e.id
        val fresh = keys.none(seen::contains)
        seen.addAll(keys)
        fresh
    }
}

fun qualifies(q: Quake, p: Preferences, now: Long): Boolean {
    val m = q.magnitude ?: return false
    // Rejects quakes from before alerts were enabled, older than 24 hours, more than 5 minutes
    // ahead, or below the threshold.
    if (q.time < p.enabledAt || q.time < now - 86_400_000 || q.time > now + 300_000 || m < p.alertMin) return false
    // With zonesOnly set, at least one zone must satisfy both its own minimum and its radius.
    return !p.zonesOnly || p.zones.any { z -> m >= z.minimum && distanceKm(z.center, q.point) <= z.radiusKm }
}

// Groups on-screen quakes into grid cells, keeping the strongest quake of each cell.
fun cluster(events: List<Quake>, width: Float, height: Float, zoom: Float, cx: Float, cy: Float, cell: Float): List<MapDot> {
    if (width <= 0f || height <= 0f) return emptyList()
    val out = linkedMapOf<Pair<Int, Int>, MapDot>()
    // Fits the 360×180-degree world into the view, so 1080×720 gives min(3, 4) = 3 px per degree
    // before zoom.
    val scale = min(width / 360f, height / 180f) * zoom
    events.forEach { e ->
        val x = width / 2 + (e.point.lon.toFloat() - cx) * scale
        val y = height / 2 + (cy - e.point.lat.toFloat()) * scale
        if (x in -cell..(width + cell) && y in -cell..(height + cell)) {
            val k = floor(x / cell).toInt() to floor(y / cell).toInt()
            // The count always grows, and the dot moves to the stronger quake; on equal magnitude
            // the earlier quake stays.
            out[k] = out[k]?.let { if ((e.magnitude ?: -99.0) > (it.quake.magnitude ?: -99.0)) MapDot(x, y, e, it.count + 1) else it.copy(count = it.count + 1) } ?: MapDot(x, y, e, 1)
        }
    }
    return out.values.toList()
}
