/*
 * Pairs a Feed with the checkedAt timestamp stored alongside it.
 */
package es.selvolin.sismo.data

import es.selvolin.sismo.domain.Feed

data class Snapshot(val feed: Feed, val checkedAt: Long)
