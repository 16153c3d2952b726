/*
 * Decides whether a point lies inside a lon/lat polygon: bounding-box rejection, then even-odd
 * edge crossing.
 */
package es.selvolin.sismo.data

import es.selvolin.sismo.domain.Point

data class Ring(val points: List<Point>) {
    /**
     * minOf throws on an empty list, so a Ring needs at least one point.
     */
    val minLon = points.minOf { it.lon }
    val maxLon = points.maxOf { it.lon }
    val minLat = points.minOf { it.lat }
    val maxLat = points.maxOf { it.lat }

    fun contains(p: Point): Boolean {
        if (p.lon !in minLon..maxLon || p.lat !in minLat..maxLat) return false
        // Ray casting: each edge crossed by a ray from the point flips the result.
        var inside = false
        var j = points.lastIndex
        repeat(points.size) { i ->
            val a = points[i]
            val b = points[j]
            // The differing-side test excludes horizontal edges, so the division below never
            // divides by zero.
            if (a.lat > p.lat != b.lat > p.lat &&
                p.lon < (b.lon - a.lon) * (p.lat - a.lat) / (b.lat - a.lat) + a.lon
            ) inside = !inside
            j = i
        }
        return inside
    }
}
