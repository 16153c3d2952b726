/*
 * Parses a GeoJSON collection of country borders into named polygons and finds which country holds
 * a point. A "Polygon" geometry is wrapped as one polygon, and any other type is read as a list of
 * polygons made of rings. Lookup scans countries in file order and returns the first match, or
 * "Mar / sin asignar" when none contains the point.
 */
package es.selvolin.sismo.data

import es.selvolin.sismo.domain.Point
import org.json.JSONArray
import org.json.JSONObject

class Countries(text: String) {
    val all: List<Country>

    init {
        val collection = JSONObject(text)
        val features = collection.getJSONArray("features")
        all = (0 until features.length()).map { position ->
            val feature = features.getJSONObject(position)
            val geometry = feature.getJSONObject("geometry")
            val coordinates = geometry.getJSONArray("coordinates")
            val polygons = if (geometry.getString("type") == "Polygon") {
                listOf(coordinates)
            } else {
                (0 until coordinates.length()).map { index -> coordinates.getJSONArray(index) }
            }
            Country(
                name = feature.getJSONObject("properties").getString("name"),
                polygons = polygons.map { polygon ->
                    (0 until polygon.length()).map { index -> Ring(points(polygon.getJSONArray(index))) }
                })
        }
    }

    fun country(p: Point): String = all.firstOrNull { it.contains(p) }?.name ?: "Mar / sin asignar"

    private fun points(array: JSONArray): List<Point> = (0 until array.length()).map { index ->
        val coordinate = array.getJSONArray(index)
        // GeoJSON puts longitude first, so index 1 becomes latitude and index 0 becomes longitude,
        // each clamped (190.0 becomes 180.0).
        Point(coordinate.getDouble(1).coerceIn(-90.0, 90.0), coordinate.getDouble(0).coerceIn(-180.0, 180.0))
    }
}
