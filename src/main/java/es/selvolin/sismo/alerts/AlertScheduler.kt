/*
 * Keeps one named WorkManager job, sismo-check, in line with the alert preferences. The job is
 * cancelled when alerts are off and otherwise enqueued to run QuakeWorker periodically.
 */
package es.selvolin.sismo.alerts

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import es.selvolin.sismo.domain.Preferences
import java.util.concurrent.TimeUnit
import kotlin.random.Random

object AlertScheduler {
    fun schedule(context: Context, p: Preferences) {
        val manager = WorkManager.getInstance(context)
        if (!p.alerts) { manager.cancelUniqueWork("sismo-check"); return }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (p.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()
        // Repeats every intervalMinutes with a 15-minute flex window at the end of each period.
        // The first run waits a random 60 to 599 seconds, and retries back off exponentially from
        // 30 minutes.
        val request = PeriodicWorkRequestBuilder<QuakeWorker>(p.intervalMinutes, TimeUnit.MINUTES, 15, TimeUnit.MINUTES)
            .setInitialDelay(Random.nextLong(60, 600), TimeUnit.SECONDS)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
            .build()
        // UPDATE keeps an existing job's schedule while applying the new request.
        manager.enqueueUniquePeriodicWork("sismo-check", ExistingPeriodicWorkPolicy.UPDATE, request)
    }
}
