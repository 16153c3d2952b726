package es.selvolin.sismo

import es.selvolin.sismo.data.Countries
import es.selvolin.sismo.data.GeoJson
import es.selvolin.sismo.domain.Filters
import es.selvolin.sismo.domain.Period
import es.selvolin.sismo.domain.Point
import es.selvolin.sismo.domain.Preferences
import es.selvolin.sismo.domain.Quake
import es.selvolin.sismo.domain.Sort
import es.selvolin.sismo.domain.Zone
import es.selvolin.sismo.domain.deduplicate
import es.selvolin.sismo.domain.filterEvents
import es.selvolin.sismo.domain.qualifies
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** The rules that the feed, the list and the alerts rest on. */
class RulesTest {
    private val now = 1_800_000_000_000L
    private fun quake(id: String, m: Double?, lat: Double, lon: Double, hoursAgo: Long = 1, country: String = "", aliases: Set<String> = setOf(id), updated: Long = 0) =
        Quake(id, aliases, m, "Lugar $id", now - hoursAgo * 3_600_000, updated, Point(lat, lon), 10.0, "", "reviewed", "ml", country)

    private fun feature(id: String, mag: String = "4.2", extra: String = "") =
        """{"type":"Feature","id":"$id","properties":{"mag":$mag,"place":"P $id","time":$now,"updated":$now,"ids":",$id,"$extra},"geometry":{"type":"Point","coordinates":[-70.6,-33.4,12]}}"""

    private fun feed(vararg features: String, count: Int = features.size, status: Int = 200) =
        """{"type":"FeatureCollection","metadata":{"generated":$now,"status":$status,"count":$count},"features":[${features.joinToString(",")}]}"""

    @Test fun geoJsonReadsFeaturesAndCountsSkipped() {
        val parsed = GeoJson.parse(feed(feature("a"), feature("b", mag = "\"x\""), feature("c", extra = ""","type":"quarry blast"""")))
        assertEquals(listOf("a"), parsed.events.map { it.id })
        assertEquals(1, parsed.skipped)
        val a = parsed.events.single()
        assertEquals(12.0, a.depthKm!!, 0.0)
        assertEquals(-33.4, a.point.lat, 0.0)
        assertEquals("", a.url)
    }

    @Test fun geoJsonRejectsBadFeeds() {
        assertThrows(IllegalArgumentException::class.java) { GeoJson.parse(feed(feature("a"), count = 2)) }
        assertThrows(IllegalArgumentException::class.java) { GeoJson.parse(feed(feature("a"), status = 500)) }
        assertThrows(IllegalArgumentException::class.java) { GeoJson.parse(feed(feature("a", mag = "\"x\""))) }
        assertThrows(IllegalArgumentException::class.java) { GeoJson.parse("""{"type":"Feature"}""") }
    }

    @Test fun deduplicateKeepsTheNewestVersionOfAnAlias() {
        val old = quake("us1", 5.0, 0.0, 0.0, aliases = setOf("us1", "ci9"), updated = 1)
        val newer = quake("ci9", 5.1, 0.0, 0.0, aliases = setOf("ci9"), updated = 2)
        assertEquals(listOf(newer), deduplicate(listOf(old, newer, quake("x", 3.0, 0.0, 0.0))).filter { it.id != "x" })
    }

    @Test fun filterEventsOnMagnitudeCountryRadiusAndSort() {
        val santiago = quake("s", 6.1, -33.4, -70.6, hoursAgo = 3, country = "Chile")
        val lima = quake("l", 4.0, -12.0, -77.0, hoursAgo = 2, country = "Peru")
        val tokyo = quake("t", 5.0, 35.6, 139.7, hoursAgo = 1, country = "Japan")
        val none = quake("n", null, 0.0, 0.0, hoursAgo = 0)
        val old = quake("o", 7.0, 0.0, 0.0, hoursAgo = 30)
        val all = listOf(santiago, lima, tokyo, none, old)
        assertEquals(listOf("n", "t", "l", "s"), filterEvents(all, Filters(), Period.DAY, now).map { it.id })
        assertEquals(listOf("t", "s"), filterEvents(all, Filters(min = 5.0), Period.DAY, now).map { it.id })
        assertEquals(listOf("l"), filterEvents(all, Filters(country = "Peru"), Period.DAY, now).map { it.id })
        assertEquals(listOf("s", "t", "l"), filterEvents(all, Filters(min = 3.0, sort = Sort.MAGNITUDE), Period.DAY, now).map { it.id })
        val near = Filters(min = 3.0, center = Point(-30.0, -70.0), radiusKm = 2500.0, sort = Sort.DISTANCE)
        assertEquals(listOf("s", "l"), filterEvents(all, near, Period.DAY, now).map { it.id })
        assertEquals(5, filterEvents(all, Filters(), Period.WEEK, now).size)
    }

    @Test fun qualifiesOnMinimumAgeEnableTimeAndZones() {
        val chile = quake("s", 5.5, -33.4, -70.6, hoursAgo = 2)
        val p = Preferences(alerts = true, alertMin = 5.0)
        assertTrue(qualifies(chile, p, now))
        assertFalse(qualifies(chile, p.copy(alertMin = 6.0), now))
        assertFalse(qualifies(quake("o", 6.0, 0.0, 0.0, hoursAgo = 25), p, now))
        assertFalse(qualifies(chile, p.copy(enabledAt = now - 3_600_000), now))
        assertFalse(qualifies(quake("n", null, 0.0, 0.0), p, now))
        val zone = Zone("z", "Santiago", Point(-33.0, -70.0), 200.0, 5.0)
        assertTrue(qualifies(chile, p.copy(zonesOnly = true, zones = listOf(zone)), now))
        assertFalse(qualifies(chile, p.copy(zonesOnly = true, zones = listOf(zone.copy(minimum = 6.0))), now))
        assertFalse(qualifies(chile, p.copy(zonesOnly = true, zones = listOf(zone.copy(center = Point(35.6, 139.7)))), now))
    }

    @Test fun countriesFromTheBuiltAssetAreCutAtTheAntimeridian() {
        val countries = Countries(File("target/assets/countries.geojson").readText())
        mapOf(
            Point(-16.3, -150.0) to "Mar / sin asignar", Point(-17.8, 178.0) to "Fiji", Point(68.5, 0.0) to "Mar / sin asignar",
            Point(55.75, 37.6) to "Russia", Point(-80.0, 0.0) to "Antarctica", Point(-33.4, -70.6) to "Chile",
        ).forEach { (point, name) -> assertEquals(name, countries.country(point)) }
    }
}
