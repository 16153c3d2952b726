package es.selvolin.sismo

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import es.selvolin.sismo.alerts.QuakeWorker
import es.selvolin.sismo.domain.Point
import es.selvolin.sismo.domain.Zone
import es.selvolin.sismo.host.Host
import es.selvolin.sismo.host.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    private fun until(ok: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!ok()) { assertTrue(System.nanoTime() < end); Screen.idle(); Thread.sleep(50) }
    }

    // One worker run; the 5-minute spacing of the app's own refreshes is cleared first.
    private fun check(): List<Notification> {
        app.getSharedPreferences("network", 0).edit().clear().commit()
        runBlocking { TestListenableWorkerBuilder<QuakeWorker>(app).build().doWork() }
        return shadowOf(manager).allNotifications
    }

    private fun List<Notification>.shown() = single().extras.let { "${it.getString(Notification.EXTRA_TITLE)} | ${it.getString(Notification.EXTRA_TEXT)}" }

    @Test fun alertsScheduleNotifyTheLargestNewQuakeAndTheTapOpensIt() {
        val events = folder.newFile().apply { writeText("Antes, Chile; 6.0; -33.4; -70.6; 10; 2h\n") }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val host = Host.start(events)
        var opened: ActivityController<MainActivity>? = null
        try {
            Screen.click("Ajustes"); Screen.click("Alertas")
            val work = WorkManager.getInstance(app)
            until { work.getWorkInfosForUniqueWork("sismo-check").get().any { it.state == WorkInfo.State.ENQUEUED } }
            // Newer than enabledAt; the one from before and the one below M 4.5 do not count.
            events.appendText("Valparaíso, Chile; 5.4; -33.0; -71.6; 20; 0m\nLima, Peru; 4.8; -12.0; -77.0; 30; 0m\nChico; 3.0; -30.0; -71.0; 5; 0m\n")
            assertEquals("2 evento(s) · M 5.4 | Valparaíso, Chile", check().shown())
            manager.cancelAll()
            assertEquals(0, check().size)
            // Only in my zones: Tokio is outside the zone around Santiago.
            host.vm.preferences(host.vm.ui.value.preferences.copy(zonesOnly = true, zones = listOf(Zone("z", "Santiago", Point(-33.4, -70.6), 300.0, 3.0))))
            until { app.getSharedPreferences("settings", 0).getString("value", "")!!.contains("\"zonesOnly\":true") }
            events.appendText("Tokio, Japón; 6.5; 35.6; 139.7; 10; 0m\nRancagua, Chile; 5.0; -34.17; -70.74; 15; 0m; r1\n")
            val shown = check()
            assertEquals("1 evento(s) · M 5.0 | Rancagua, Chile", shown.shown())
            opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(shown.single().contentIntent).savedIntent).setup()
            Screen.waitFor("USGS · r1")
            listOf("Rancagua, Chile", "País aproximado: Chile").forEach { assertTrue(it, it in Screen.texts()) }
        } finally { opened?.pause()?.stop()?.destroy(); host.stop() }
    }
}
