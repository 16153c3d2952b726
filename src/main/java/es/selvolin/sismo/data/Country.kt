package es.selvolin.sismo.data

import es.selvolin.sismo.domain.Point

/**
 * A country with no polygons never contains any point.
 */
data class Country(val name: String, val polygons: List<List<Ring>>) {
    // The first ring of each polygon is its outline, the remaining rings are holes.
    fun contains(p: Point): Boolean = polygons.any { rings ->
        rings.first().contains(p) && rings.drop(1).none { hole -> hole.contains(p) }
    }
}
