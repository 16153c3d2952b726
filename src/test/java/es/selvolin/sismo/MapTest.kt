package es.selvolin.sismo

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import es.selvolin.sismo.host.Host
import es.selvolin.sismo.host.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
// The list needs a phone-sized screen.
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MapTest {
    @get:Rule val folder = TemporaryFolder()

    private fun start(vararg lines: String) = Host.start(folder.newFile().apply { writeText(lines.joinToString("\n")) })
    private fun has(text: String) = Screen.texts().let { t -> assertTrue("$text in $t", text in t) }
    private val santiago = "Santiago, Chile; 5.1; -33.4; -70.6; 12; 1h"
    private val tokio = "Tokio, Japón; 4.2; 35.6; 139.7; 40; 2h"

    @Test fun mapDrawsTheDotsAndATapOpensThatQuakesDetails() {
        val host = start(santiago, tokio)
        try {
            val map = Screen.nodes().first { n -> Screen.labels(n).any { it.startsWith("Mapa mundial con 2 terremotos") } }
            // "+" zooms 1.6 times around the centre, so the dot moves out with it.
            val scale = minOf(map.size.width / 360f, map.size.height / 180f) * 1.6f
            Screen.click("Ampliar mapa")
            Screen.tap("Mapa mundial", -70.6f * scale, 33.4f * scale)
            listOf("Santiago, Chile", "Profundidad: 12,0 km", "País aproximado: Chile").forEach(::has)
        } finally { host.stop() }
    }

    @Test fun searchNarrowsTheListIgnoringAccentsAndCase() {
        val host = start("35 km WSW of Valparaíso, Chile; 5.8; -33.15; -71.95; 28; 40m", tokio)
        try {
            Screen.click("Buscar")
            Screen.type("Buscar lugar", "VALPARAISO")
            Screen.waitFor("35 km WSW of Valparaíso, Chile"); has("1 eventos")
            assertTrue("Tokio, Japón" !in Screen.texts())
        } finally { host.stop() }
    }

    @Test fun theWeekChipAsksForTheWeekFeed() {
        val host = start(santiago, "Hace tres días; 4.0; 10.0; 20.0; 10; 3d")
        try {
            has("1 eventos")
            Screen.click("7 días"); host.settle()
            has("2 eventos")
        } finally { host.stop() }
    }

    @Test fun detailsOpenTheEventPageOrToastAndCreateAZoneAtTheEpicentre() {
        val host = start("$santiago; us7000abcd")
        try {
            Screen.click("Buscar")
            Screen.click("Santiago, Chile")
            Screen.click("Abrir en USGS")
            val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            val intent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://earthquake.usgs.gov/earthquakes/eventpage/us7000abcd", intent.dataString)
            // With no app for the link, a toast says so.
            app.checkActivities(true)
            Screen.click("Abrir en USGS")
            assertEquals("No hay un navegador disponible", ShadowToast.getTextOfLatestToast())
            Screen.click("Crear zona aquí")
            assertTrue(listOf("Latitud", "-33,4") in Screen.nodes().map(Screen::labels))
        } finally { host.stop() }
    }
}
