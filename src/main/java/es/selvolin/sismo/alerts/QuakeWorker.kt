/*
 * Background check run by the periodic job. It rereads the settings and stops quietly when alerts,
 * notification permission or the channel are off. Otherwise it fetches the last day of events and
 * rejects data that is not recent. Qualifying events not yet notified are recorded in a JSON map
 * in SharedPreferences and summarized in one notification that opens MainActivity on the largest
 * event. Retry is returned only when the fetch yields no snapshot, the data is too old, or the
 * seen map cannot be saved; every other exit reports success.
 */
package es.selvolin.sismo.alerts

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import es.selvolin.sismo.MainActivity
import es.selvolin.sismo.R
import es.selvolin.sismo.data.Repository
import es.selvolin.sismo.data.SettingsStore
import es.selvolin.sismo.domain.Period
import es.selvolin.sismo.domain.qualifies
import org.json.JSONObject

class QuakeWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val p = SettingsStore(applicationContext).read()
        if (!p.alerts) return Result.success()
        // Without notification permission on API 33 and above, returning success avoids retry
        // backoff, and the next period checks again.
        if (Build.VERSION.SDK_INT >= 33 && applicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return Result.success()
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel leaves any settings the user has changed intact, so this
        // runs on every check.
        val channel = NotificationChannel("earthquakes", "Actividad sísmica", NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = "Información periódica. No es una alerta temprana ni un servicio de emergencias."
        manager.createNotificationChannel(channel)
        if (!manager.areNotificationsEnabled() || manager.getNotificationChannel("earthquakes").importance == NotificationManager.IMPORTANCE_NONE) return Result.success()
        val repository = Repository(applicationContext)
        val fetched = repository.refresh(Period.DAY)
        val snapshot = fetched.snapshot ?: return Result.retry()
        val now = System.currentTimeMillis()
        // Retries if the snapshot was checked more than 15 minutes ago or the feed was generated
        // more than 30 minutes ago.
        if (now - snapshot.checkedAt > DateUtils.HOUR_IN_MILLIS / 4 || now - snapshot.feed.generated > DateUtils.HOUR_IN_MILLIS / 2) return Result.retry()
        // Persistent "seen" set (id -> lastSeenMs), pruned of entries older than 35 days so it never grows
        // unbounded. An event is skipped once any of its ids or aliases has been notified.
        val prefs = applicationContext.getSharedPreferences("notified", Context.MODE_PRIVATE)
        // Unparseable stored JSON starts an empty map instead of failing the run.
        val seen = try { JSONObject(prefs.getString("ids", "{}")!!) } catch (_: Throwable) { JSONObject() }
        // Keys are copied to a list before removal, so the map is not changed while its iterator
        // is walked. A non-numeric value reads as 0 and is pruned, and an entry 36 days old is
        // removed.
        seen.keys().asSequence().filter { now - seen.optLong(it) > 35L * DateUtils.DAY_IN_MILLIS }.toList().forEach(seen::remove)
        val fresh = snapshot.feed.events.filter { event ->
            qualifies(event, p, now) && (event.aliases + event.id).none { seen.has(it) }
        }
        if (fresh.isEmpty()) return Result.success()
        // Events without a magnitude rank as -99, so any measured event wins.
        val largest = fresh.maxBy { it.magnitude ?: -99.0 }
        // Request code 0 with FLAG_UPDATE_CURRENT means each run replaces the previous eventId
        // extra on the shared pending intent.
        val intent = PendingIntent.getActivity(applicationContext, 0, Intent(applicationContext, MainActivity::class.java).putExtra("eventId", largest.id), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        fresh.forEach { event -> (event.aliases + event.id).forEach { seen.put(it, now) } }
        // Ids are committed before posting. If the write fails, the run retries and these events
        // remain unseen.
        if (!prefs.edit().putString("ids", seen.toString()).commit()) return Result.retry()
        try {
            // Fixed notification id 1, so a new summary replaces the previous one. A
            // SecurityException after the ids are saved still counts as done.
            manager.notify(1, NotificationCompat.Builder(applicationContext, "earthquakes")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("${fresh.size} evento(s) · M ${largest.magnitude}")
                .setContentText(largest.place)
                .setStyle(NotificationCompat.BigTextStyle().bigText("${largest.place}. Información periódica de USGS; no es una alerta temprana."))
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build())
        } catch (_: SecurityException) { return Result.success() }
        return Result.success()
    }
}
