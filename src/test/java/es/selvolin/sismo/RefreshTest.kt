package es.selvolin.sismo

import android.content.Context
import com.sun.net.httpserver.HttpServer
import es.selvolin.sismo.host.Host
import es.selvolin.sismo.host.Screen
import java.net.InetSocketAddress
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    @get:Rule val folder = TemporaryFolder()

    private fun has(text: String) = Screen.texts().let { t -> assertTrue("$text in $t", t.any { it.startsWith(text) }) }

    @Test fun refreshSpacesRequestsFollowsTheFeedAnswers304AndKeepsTheCacheOn503() {
        val file = folder.newFile().apply { writeText("Santiago, Chile; 5.1; -33.4; -70.6; 10; 1h\n") }
        val host = Host.start(file)
        val unavailable = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        try {
            has("1 eventos"); has("CONECTADO")
            // Actualizar at once meets the spacing stored by the first request.
            Screen.click("Actualizar"); host.settle(); has("Próxima consulta permitida en")
            val spacing = host.activity.getSharedPreferences("network", Context.MODE_PRIVATE)
            fun again() { spacing.edit().remove("next-day").commit(); Screen.click("Actualizar"); host.settle() }
            file.appendText("Tokio, Japón; 4.2; 35.6; 139.7; 40; 2h\n")
            again(); has("2 eventos")
            again(); has("Consulta confirmada · sin cambios")
            unavailable.createContext("/") { it.responseHeaders.add("Retry-After", "3600"); it.sendResponseHeaders(503, -1); it.close() }
            unavailable.start()
            System.setProperty("sismo.feed", "http://127.0.0.1:${unavailable.address.port}/summary")
            again(); has("No se han actualizado los datos. USGS responde HTTP 503"); has("2 eventos")
            // Retry-After outlasts the 5-minute backoff, so it sets the next allowed request.
            Screen.click("Actualizar"); host.settle(); has("Próxima consulta permitida en 60 min")
        } finally { unavailable.stop(0); host.stop() }
    }

    @Test fun withoutAValidatedNetworkTheStatusSaysOffline() {
        val host = Host.start(folder.newFile().apply { writeText("Santiago, Chile; 5.1; -33.4; -70.6; 10; 1h\n") }, validated = false)
        try { has("SIN CONEXIÓN") } finally { host.stop() }
    }
}
