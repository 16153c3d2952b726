package es.selvolin.sismo

import es.selvolin.sismo.domain.Filters
import es.selvolin.sismo.host.Host
import es.selvolin.sismo.host.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class FiltersTest {
    @get:Rule val folder = TemporaryFolder()
    private val places = listOf("Santiago, Chile", "Tokyo, Japan", "Pacífico", "Lima, Peru")

    private fun start() = Host.start(folder.newFile().apply {
        writeText("Santiago, Chile; 4.6; -33.4; -70.6; 10; 1h\nTokyo, Japan; 5.4; 35.6; 139.7; 30; 2h\nPacífico; 6.3; -16.3; -150; 10; 3h\nLima, Peru; 3.1; -12.0; -77.0; 10; 4h\n")
    }).apply { Screen.waitFor("4 eventos") }

    private fun shown() = Screen.texts().filter { it in places }

    @Test fun filtersKeepMinimumAndCountryAndSortByMagnitude() {
        val host = start()
        try {
            // Each step filters from the map and reads the order of the cards in Buscar.
            fun apply(count: String, vararg fields: Pair<String, String>, sort: String? = null) {
                Screen.click("Mapa"); Screen.click("Filtros")
                fields.forEach { (f, v) -> Screen.type(f, v) }
                sort?.let(Screen::click); Screen.click("Aplicar")
                Screen.waitFor(count); Screen.click("Buscar")
            }
            apply("2 eventos", "Magnitud mínima" to "5")
            assertEquals(listOf("Tokyo, Japan", "Pacífico"), shown())
            // A decimal comma, and a country by its Natural Earth name.
            apply("1 eventos", "Magnitud mínima" to "4,5", "País" to "Chile")
            assertEquals(listOf("Santiago, Chile"), shown())
            apply("4 eventos", "Magnitud mínima" to "-2", "País" to "", sort = "Mayor magnitud")
            assertEquals(listOf("Pacífico", "Tokyo, Japan", "Santiago, Chile", "Lima, Peru"), shown())
        } finally { host.stop() }
    }

    @Test fun anOutOfRangeLatitudeIsRefusedAndAppliesNothing() {
        val host = start()
        try {
            Screen.click("Filtros"); Screen.type("Magnitud mínima", "5"); Screen.type("Latitud", "95"); Screen.type("Longitud", "0")
            Screen.click("Aplicar")
            val texts = Screen.texts()
            assertTrue(texts.toString(), "Latitud no válida (-90 a 90)" in texts && "Aplicar" in texts)
            assertEquals(Filters(), host.vm.ui.value.filters)
            assertTrue("4 eventos" in texts)
        } finally { host.stop() }
    }
}
