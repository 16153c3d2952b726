/*
 * Describes a named circle of radiusKm around a center point, with a minimum value; construction
 * rejects values outside fixed ranges.
 */
package es.selvolin.sismo.domain

import kotlin.math.abs

data class Zone(
    val id: String,
    val name: String,
    val center: Point,
    val radiusKm: Double,
    val minimum: Double,
) {
    init {
        // Throws IllegalArgumentException unless the radius is 1 to 20000 km inclusive; NaN fails
        // the range test too.
        require(abs(radiusKm) <= Double.MAX_VALUE && radiusKm in 1.0..20000.0)
        require(abs(minimum) <= Double.MAX_VALUE && minimum in -2.0..10.0)
    }
}
