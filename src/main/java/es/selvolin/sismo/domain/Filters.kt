/*
 * Filter settings defaulting to a -2..10 range, empty strings, no center or radius, and date sort.
 */
package es.selvolin.sismo.domain

data class Filters(
    val min: Double = -2.0,
    val max: Double = 10.0,
    val query: String = "",
    val country: String = "",
    val center: Point? = null,
    val radiusKm: Double? = null,
    val sort: Sort = Sort.DATE
)
