/*
 * Exercises saved zones through the screen. One test adds a zone, relaunches, then edits, applies
 * and deletes it; the other opens the zone dialog with a long press on the map and checks that a
 * blank name is refused. Both read the ViewModel state to confirm the zone list really changed.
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ZonesTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy, so the file is created inside a test, after the TemporaryFolder rule has made its
     * folder; creating it at construction would come before that.
     */
    private val events by lazy {
        folder.newFile().apply { writeText("Santiago, Chile; 5.1; -33.4; -70.6; 10; 1h\nTokyo, Japan; 6.0; 35.6; 139.7; 30; 2h\nRancagua, Chile; 4.2; -34.2; -70.7; 10; 3h\n") }
    }

    @Test fun zonesAreSavedKeptEditedUsedAndDeleted() {
        var host = Host.start(events)
        try {
            Screen.click("Mis zonas"); Screen.click("Añadir zona")
            mapOf("Nombre" to "Santiago", "Latitud" to "-33,45", "Longitud" to "-70,66", "Radio (km)" to "300", "Magnitud mínima" to "5")
                .forEach { (field, value) -> Screen.type(field, value) }
            Screen.click("Guardar")
            // A new launch reads the zone back from SettingsStore.
            host.stop(); host = Host.start(events)
            Screen.click("Mis zonas")
            listOf("Santiago", "Centro: -33,45, -70,66", "Radio: 300,0 km · M ≥ 5,0").forEach { assertTrue(Screen.texts().toString(), it in Screen.texts()) }
            Screen.click("Editar"); Screen.type("Nombre", "Centro de Chile"); Screen.click("Guardar")
            // The rename replaces the old zone rather than adding a second one.
            assertTrue("Centro de Chile" in Screen.texts() && "Santiago" !in Screen.texts())
            Screen.click("Usar")
            // Only Santiago passes: M 5.1 near the centre. Rancagua lies within 300 km but has M
            // 4.2, and Tokyo is far outside.
            Screen.waitFor("1 eventos")
            assertTrue(Screen.texts().toString(), "Centro: -33,45, -70,66 · 300,0 km" in Screen.texts() && "Más cercanos" in Screen.texts())
            Screen.click("Mis zonas"); Screen.click("Eliminar")
            assertTrue("Aún no tienes zonas guardadas." in Screen.texts())
            assertEquals(emptyList<Any>(), host.vm.ui.value.preferences.zones)
        } finally { host.stop() }
    }

    @Test fun aLongPressOnTheMapOpensTheZoneDialogThereAndABlankNameIsRefused() {
        val host = Host.start(events)
        try {
            Screen.longPress("Mapa mundial")
            val fields = Screen.nodes().map(Screen::labels)
            // The press lands in the middle of the map, which the fields read as latitude 0 and
            // longitude 0.
            assertTrue(fields.toString(), listOf("Latitud", "0") in fields && listOf("Longitud", "0") in fields)
            // It also sets the filter centre there.
            assertTrue(Screen.texts().toString(), "Centro: 0,00, 0,00 · sin límite de radio" in Screen.texts())
            // A name of only spaces counts as blank, so the dialog stays open with an error and
            // nothing is saved.
            Screen.type("Nombre", "  "); Screen.click("Guardar")
            val texts = Screen.texts()
            assertTrue(texts.toString(), "Escribe un nombre" in texts && "Nueva zona" in texts)
            assertEquals(emptyList<Any>(), host.vm.ui.value.preferences.zones)
        } finally { host.stop() }
    }
}
