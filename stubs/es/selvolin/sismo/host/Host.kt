// The host's part, shared by the start command and the tests: what a phone and the USGS server
// would provide, then MainActivity launched on top of it.
package es.selvolin.sismo.host

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import es.selvolin.sismo.MainActivity
import es.selvolin.sismo.ui.SismoViewModel
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

class Host private constructor(val feed: FeedServer, val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    // The same ViewModel the screen uses: viewModel() keys it by class on the activity.
    val vm: SismoViewModel get() = ViewModelProvider(activity)[SismoViewModel::class.java]

    /** Waits until the country map has loaded (its refresh starts then) and no refresh is loading. */
    fun settle(timeoutMs: Long = 20_000) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            Screen.idle()
            val s = vm.ui.value
            val ready = s.countries != null || s.message.startsWith("No se ha podido cargar")
            if (ready && !s.loading && s.message != "Consultando USGS…") return
            if (System.nanoTime() > end) throw AssertionError("La consulta no termina: ${s.message}")
            Thread.sleep(50)
        }
    }

    fun stop() {
        controller.pause().stop().destroy()
        Screen.idle()
        feed.stop()
    }

    companion object {
        fun start(events: File, eventId: String? = null, validated: Boolean = true): Host {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Robolectric creates no manifest provider; on a phone this one initialises WorkManager.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "es.selvolin.sismo.androidx-startup")
            // Robolectric's default network is not validated, so the app would read as offline.
            if (validated) {
                val network = app.getSystemService(ConnectivityManager::class.java)
                val caps = ShadowNetworkCapabilities.newInstance()
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(network).setNetworkCapabilities(network.activeNetwork, caps)
            }
            val feed = FeedServer(events).start()
            System.setProperty("sismo.feed", feed.base)
            // AndroidViewModelFactory keeps the first Application in a static that Robolectric
            // reuses across tests, so it is cleared before each launch.
            ViewModelProvider.AndroidViewModelFactory::class.java.declaredFields
                .filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == ViewModelProvider.AndroidViewModelFactory::class.java }
                .forEach { it.isAccessible = true; it.set(null, null) }
            // Compose's AndroidUiDispatcher.Main lives as long as the JVM. A test that ends with a
            // dispatch pending leaves its flags set while Robolectric drops the posted callback, and
            // then nothing of Compose runs again; clearing them lets the next dispatch post anew.
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
                AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(ui, false)
            }
            val intent = Intent(app, MainActivity::class.java).apply { eventId?.let { putExtra("eventId", it) } }
            return Host(feed, Robolectric.buildActivity(MainActivity::class.java, intent).setup()).apply { settle() }
        }
    }
}
