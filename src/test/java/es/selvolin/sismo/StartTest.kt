/*
 * Launches the app on a one-event file and checks the first screen: the top bar, the four tabs, an
 * event count of 1, a connected status and the country map loaded from its asset.
 */
package es.selvolin.sismo

import es.selvolin.sismo.host.Host
import es.selvolin.sismo.host.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val folder = TemporaryFolder()

    @Test fun startShowsTheTopBarTheTabsAndTheFirstRefresh() {
        val host = Host.start(folder.newFile().apply { writeText("Santiago, Chile; 5.1; -33.4; -70.6; 10; 1h\n") })
        try {
            val texts = Screen.texts()
            // Each failure message includes every text on screen.
            listOf("SELVOLIN SISMO", "Actualizar", "Mapa", "Buscar", "Mis zonas", "Ajustes", "1 eventos").forEach { assertTrue("$it in $texts", it in texts) }
            // Only the status prefix is checked.
            assertTrue(texts.toString(), texts.any { it.startsWith("CONECTADO") })
            // The built-in country map has loaded from the asset.
            assertEquals(177, host.vm.ui.value.countries!!.all.size)
        } finally { host.stop() }
    }
}
