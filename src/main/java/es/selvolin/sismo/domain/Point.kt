/*
 * Geographic coordinate whose constructor rejects non-finite or out-of-range latitude and
 * longitude.
 */
package es.selvolin.sismo.domain

data class Point(val lat: Double, val lon: Double) { init { require(lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0) } }
