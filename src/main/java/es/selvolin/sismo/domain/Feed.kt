/*
 * Groups quake events with a generated value and a skipped count that defaults to zero.
 */
package es.selvolin.sismo.domain

data class Feed(val events: List<Quake>, val generated: Long, val skipped: Int = 0)
