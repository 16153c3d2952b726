/*
 * Persists Preferences as one JSON string under the "value" key of a private SharedPreferences
 * file. read parses that string, using a fallback for each missing field and returning
 * Preferences() if the whole parse throws. save writes the same keys back, so both methods must
 * agree on every key name.
 */
package es.selvolin.sismo.data

import android.content.Context
import es.selvolin.sismo.domain.Point
import es.selvolin.sismo.domain.Preferences
import es.selvolin.sismo.domain.Zone
import org.json.JSONArray
import org.json.JSONObject

internal class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun read(): Preferences = runCatching {
        // An absent value parses as an empty object, so every field takes its fallback.
        val root = JSONObject(prefs.getString("value", "{}")!!)
        val array = root.optJSONArray("zones") ?: JSONArray()
        // Malformed zones are skipped instead of discarding all settings.
        val zones = (0 until array.length()).mapNotNull { i ->
            runCatching {
                val item = array.getJSONObject(i)
                Zone(
                    item.getString("id"),
                    item.getString("name"),
                    Point(item.getDouble("lat"), item.getDouble("lon")),
                    item.getDouble("radius"),
                    item.getDouble("min")
                )
            }.getOrNull()
        }
        // Only 30, 60, 180 or 360 minutes are accepted; any other value, such as 45, becomes 60.
        val interval = root.optLong("interval", 60L)
        // Only the first 20 valid zones are kept, and the minimum is clamped to -2..10, so a
        // stored 12.0 reads back as 10.0.
        Preferences(
            root.optBoolean("dark", true),
            root.optBoolean("miles", false),
            root.optBoolean("alerts", false),
            root.optDouble("minimum", 4.5).coerceIn(-2.0, 10.0),
            interval.takeIf { it in listOf(30L, 60L, 180L, 360L) } ?: 60L,
            root.optBoolean("wifi", true),
            root.optBoolean("zonesOnly", false),
            zones.take(20),
            root.optLong("enabledAt", 0)
        )
    }.getOrElse { Preferences() }

    fun save(p: Preferences) {
        val zones = JSONArray()
        p.zones.forEach { zone ->
            zones.put(
                JSONObject()
                    .put("id", zone.id)
                    .put("name", zone.name)
                    .put("lat", zone.center.lat)
                    .put("lon", zone.center.lon)
                    .put("radius", zone.radiusKm)
                    .put("min", zone.minimum)
            )
        }
        val root = JSONObject()
            .put("dark", p.dark)
            .put("miles", p.miles)
            .put("alerts", p.alerts)
            .put("minimum", p.alertMin)
            .put("interval", p.intervalMinutes)
            .put("wifi", p.wifiOnly)
            .put("zonesOnly", p.zonesOnly)
            .put("zones", zones)
            .put("enabledAt", p.enabledAt)
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs.edit().putString("value", root.toString()).commit()) { "No se han podido guardar los ajustes" }
    }
}
