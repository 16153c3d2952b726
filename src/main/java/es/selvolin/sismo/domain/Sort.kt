/*
 * Lists the ways quakes can be sorted, each with a Spanish display label.
 */
package es.selvolin.sismo.domain

enum class Sort(val label: String) {
    DATE("Más recientes"), MAGNITUDE("Mayor magnitud"), DISTANCE("Más cercanos")
}
