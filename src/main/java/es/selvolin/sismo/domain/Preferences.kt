/*
 * User settings with defaults; alertMin, zonesOnly, zones and enabledAt are what qualifies uses to
 * decide alerts.
 */
package es.selvolin.sismo.domain

data class Preferences(
    val dark: Boolean = true,
    val miles: Boolean = false,
    val alerts: Boolean = false,
    val alertMin: Double = 4.5,
    val intervalMinutes: Long = 60,
    val wifiOnly: Boolean = true,
    val zonesOnly: Boolean = false,
    val zones: List<Zone> = emptyList(),
    val enabledAt: Long = 0
)
