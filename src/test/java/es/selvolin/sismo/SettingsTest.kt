/*
 * Checks that turning off Tema oscuro and choosing Millas in Ajustes change both the ViewModel's
 * preferences and the pixels drawn, and that both choices survive a second Host launch over the
 * same events file. Each launch is stopped in finally, so a failed assertion does not leave the
 * activity and feed server running.
 */
package es.selvolin.sismo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import es.selvolin.sismo.host.Host
import es.selvolin.sismo.host.Screen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SettingsTest {
    @get:Rule val folder = TemporaryFolder()

    // Whether the screen's background, drawn below the top bar's text, is dark.
    private fun drawnDark(host: Host) = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        .also { host.activity.window.decorView.draw(Canvas(it)) }.getPixel(20, 39).let { Color.red(it) < 128 }

    @Test fun themeAndMilesApplyAndSurviveARestart() {
        val events = folder.newFile().apply { writeText("Santiago, Chile; 5.1; -33.4; -70.6; 10; 1h\n") }
        var host = Host.start(events)
        try {
            // The only event is 10 km deep and shows as 10,0 km; after Millas the same depth reads
            // 6,2 mi, since 10 / 1.609 ≈ 6.21.
            Screen.click("Buscar"); Screen.waitFor("Prof. 10,0 km")
            // The default is dark, checked both in state and on screen.
            assertTrue(host.vm.ui.value.preferences.dark && drawnDark(host))
            Screen.click("Ajustes"); Screen.click("Tema oscuro"); Screen.click("Millas")
            Screen.click("Buscar"); Screen.waitFor("Prof. 6,2 mi")
            assertFalse(host.vm.ui.value.preferences.dark || drawnDark(host))
        } finally { host.stop() }
        // A new activity and ViewModel read both back from SettingsStore.
        host = Host.start(events)
        try {
            assertFalse(host.vm.ui.value.preferences.dark || drawnDark(host))
            Screen.click("Buscar"); Screen.waitFor("Prof. 6,2 mi")
        } finally { host.stop() }
    }
}
