/*
 * Lookback windows in days, each with a suffix and a Spanish display label.
 */
package es.selvolin.sismo.domain

enum class Period(val days: Int, val suffix: String, val label: String) { DAY(1, "day", "24 horas"), WEEK(7, "week", "7 días"), MONTH(30, "month", "30 días") }
