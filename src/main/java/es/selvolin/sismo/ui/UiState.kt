/*
 * Holds one immutable picture of what the screen shows; the defaults describe the first frame
 * before data arrives: nothing loaded, offline, unconfirmed, with a connecting message.
 */
package es.selvolin.sismo.ui

import es.selvolin.sismo.data.Countries
import es.selvolin.sismo.data.Snapshot
import es.selvolin.sismo.domain.Filters
import es.selvolin.sismo.domain.Period
import es.selvolin.sismo.domain.Preferences
import es.selvolin.sismo.domain.Quake

/**
 * The now default is read at each construction that omits it, while copy() keeps the previous
 * value unless now is passed.
 */
data class UiState(
    val snapshot: Snapshot? = null,
    val countries: Countries? = null,
    val events: List<Quake> = emptyList(),
    val filtered: List<Quake> = emptyList(),
    val period: Period = Period.DAY,
    val filters: Filters = Filters(),
    val preferences: Preferences = Preferences(),
    val loading: Boolean = false,
    val online: Boolean = false,
    val confirmed: Boolean = false,
    val message: String = "Conectando con USGS…",
    val now: Long = System.currentTimeMillis(),
)
