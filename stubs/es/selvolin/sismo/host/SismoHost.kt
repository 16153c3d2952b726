// The start command: launches the app under Robolectric against the stand-in feed and shows what
// is on screen, as text and as PNG screenshots.
//   mvn test -Dtest=SismoHost -Dsismo.events=FILE [-Dsismo.event=ID] [-Dsismo.taps="Buscar|Santiago"] [-Dsismo.shots=DIR]
// FILE defaults to stubs/events.txt, DIR to target/screens. Each tap clicks the text or label
// named, in order, printing the screen after each.
package es.selvolin.sismo.host

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone-sized screen; Robolectric's default 320 × 470 dp fits only one card in the list.
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SismoHost {
    @Test
    fun start() {
        val events = File(System.getProperty("sismo.events") ?: "stubs/events.txt")
        val shots = File(System.getProperty("sismo.shots") ?: "target/screens")
        val host = Host.start(events, System.getProperty("sismo.event"))
        println("Feed: ${host.feed.base} (${events.path})")
        show("inicio", File(shots, "0-inicio.png"))
        System.getProperty("sismo.taps").orEmpty().split("|").filter { it.isNotBlank() }.forEachIndexed { i, label ->
            Screen.click(label)
            host.settle()
            show("pulsado \"$label\"", File(shots, "${i + 1}-${label.replace(Regex("[^\\p{L}\\p{N}]+"), "_")}.png"))
        }
        host.stop()
    }

    private fun show(step: String, png: File) {
        println("== $step ==")
        Screen.texts().forEach { println("  $it") }
        Screen.screenshot(png)
        println("  [captura: ${png.path}]")
    }
}
