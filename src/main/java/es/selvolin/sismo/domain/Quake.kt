/*
 * Holds one earthquake record; magnitude and depth may be null, and country falls back to a fixed
 * default label when none is given.
 */
package es.selvolin.sismo.domain

data class Quake(
    val id: String,
    val aliases: Set<String>,
    val magnitude: Double?,
    val place: String,
    val time: Long,
    val updated: Long,
    val point: Point,
    val depthKm: Double?,
    val url: String,
    val status: String,
    val magnitudeType: String,
    val country: String = "Mar / sin asignar",
)
