/*
 * A quake placed at x/y coordinates, with a count attached.
 */
package es.selvolin.sismo.domain

data class MapDot(val x: Float, val y: Float, val quake: Quake, val count: Int)
