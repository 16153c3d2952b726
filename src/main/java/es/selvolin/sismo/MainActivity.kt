/*
 * Hosts the app's single Compose screen. The activity passes an optional event id from its launch
 * intent to SismoApp, which collects the view model's UI state and draws a header, a bottom
 * navigation bar and one of four tab bodies chosen by an integer index. Data changes go through
 * view model calls (refresh, period, filters, preferences, tick). The open tab, the dialogs and
 * the selected event are kept in local composable state. A lifecycle-bound effect drives periodic
 * refreshes and clock ticks, and top-level helpers format numbers, dates and lengths in Spanish
 * style, with an em dash for missing values.
 */
package es.selvolin.sismo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import es.selvolin.sismo.domain.Period
import es.selvolin.sismo.domain.Point
import es.selvolin.sismo.domain.Preferences
import es.selvolin.sismo.domain.Quake
import es.selvolin.sismo.domain.Sort
import es.selvolin.sismo.domain.Zone
import es.selvolin.sismo.domain.distanceKm
import es.selvolin.sismo.ui.FiltersDialog
import es.selvolin.sismo.ui.SelvolinNavigation
import es.selvolin.sismo.ui.SelvolinTheme
import es.selvolin.sismo.ui.SettingsScreen
import es.selvolin.sismo.ui.SismoViewModel
import es.selvolin.sismo.ui.Tab
import es.selvolin.sismo.ui.WorldMap
import es.selvolin.sismo.ui.ZoneDialog
import es.selvolin.sismo.ui.ZonesScreen
import es.selvolin.sismo.ui.magnitudeColor
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry activity. The string extra named eventId, which QuakeWorker puts on its notification
 * intent, preselects that event's detail sheet.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { SismoApp(intent.getStringExtra("eventId")) }
    }
}

/**
 * A fixed es-ES locale gives comma decimals and Spanish month names whatever the device language
 * is.
 */
private val spanish = Locale.forLanguageTag("es-ES")
/**
 * Formats with the given number of decimals. For example, number(3.46) gives "3,5" and
 * number(40.41678, 2) gives "40,42". A null becomes an em dash, so callers can pass optional
 * magnitudes or depths directly.
 */
fun number(n: Double?, digits: Int = 1) = n?.let { String.format(spanish, "%.${digits}f", it) } ?: "—"
/**
 * Renders epoch milliseconds in the device's current time zone. The formatter is built on each
 * call, so a zone change shows at the next recomposition.
 */
fun date(t: Long) = DateTimeFormatter.ofPattern("dd MMM · HH:mm:ss", spanish).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(t))
/**
 * Converts kilometres to miles when the miles preference is set: 16.09344 km becomes "10,0 mi"
 * instead of "16,1 km". A null distance yields the em dash.
 */
fun length(km: Double?, p: Preferences) = km?.let {
    val v = if (p.miles) it / 1.609344 else it
    "${number(v)} ${if (p.miles) "mi" else "km"}"
} ?: "—"

/**
 * Opens the URL with an ACTION_VIEW intent. runCatching turns any failure, such as no activity
 * able to handle the link, into a short toast instead of a crash.
 */
fun openLink(context: Context, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        .onFailure {
            Toast.makeText(context, "No hay un navegador disponible", Toast.LENGTH_SHORT).show()
        }
}

/**
 * initialEventId only seeds the saved selection on first composition. After that, the user's
 * selections and dismissals win.
 */
@Composable
fun SismoApp(initialEventId: String?, vm: SismoViewModel = viewModel()) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner and the view model, so it restarts if either changes.
    // repeatOnLifecycle runs the block each time the screen reaches STARTED and cancels it on
    // stop. As a result, returning to the foreground triggers an immediate refresh, and no polling
    // happens while stopped.
    LaunchedEffect(lifecycleOwner, vm) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Moves `ui.now` once a minute, so the period window and the stale label follow the
            // clock between refreshes.
            launch { while (true) { delay(60_000L); vm.tick() } }
            // Refreshes first, then every 15 minutes (900,000 ms) while started. The one-minute
            // tick loop runs alongside as a child coroutine and is cancelled together with this
            // loop.
            while (true) {
                vm.refresh()
                delay(15L * 60L * 1000L)
            }
        }
    }
    // The theme is driven by the dark flag from the stored preferences carried in the UI state.
    SelvolinTheme(ui.preferences.dark) {
        // Stored as a Tab ordinal. The when below keys on 0 to 3, so reordering Tab changes which
        // body each navigation item shows.
        var tab by rememberSaveable { mutableIntStateOf(0) }
        var showFilters by rememberSaveable { mutableStateOf(false) }
        // Seeded from the notification extra. It stays set even while no loaded event matches, so
        // the sheet opens once a refresh brings that event in.
        var selectedId by rememberSaveable { mutableStateOf(initialEventId) }
        // The zone dialog state uses plain remember, so it is lost on activity recreation. The
        // tab, the filters dialog flag and the selection are saveable and survive.
        var newZonePoint by remember { mutableStateOf<Point?>(null) }
        var editingZone by remember { mutableStateOf<Zone?>(null) }
        // createZone shows ZoneDialog. newZonePoint is the dialog's starting center, and
        // editingZone, when set, is passed as its initial zone.
        var createZone by remember { mutableStateOf(false) }
        // Matches the primary id or any alias, so an id recorded from an alias still resolves. A
        // null result hides the detail sheet.
        val selected = ui.events.find { it.id == selectedId || selectedId in it.aliases }
        Scaffold(topBar = {
            Column(Modifier.statusBarsPadding().padding(horizontal = 18.dp, vertical = 8.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painter = painterResource(R.drawable.ic_sismo_mark),
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("SELVOLIN SISMO", style = MaterialTheme.typography.titleMedium.copy(letterSpacing = 1.6.sp), fontWeight = FontWeight.SemiBold)
                        Text("Radar sísmico mundial", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                    }
                    // Disabled while a load is in progress.
                    TextButton({ vm.refresh() }, enabled = !ui.loading) { Text(if (ui.loading) "Cargando" else "Actualizar") }
                }
                // Data is stale when there is no snapshot, the device is offline, or the feed was
                // generated more than 30 minutes before ui.now. For example, a feed generated at
                // 10:00 is stale at 10:31.
                val stale = ui.snapshot == null || !ui.online || ui.now - (ui.snapshot?.feed?.generated ?: 0L) > 30 * 60_000L
                Text(
                    text = when {
                        !ui.online -> "SIN CONEXIÓN · datos guardados"
                        ui.snapshot == null -> "SIN DATOS · consulta pendiente"
                        stale -> "DATOS ANTIGUOS · comprueba la fecha"
                        ui.confirmed -> "CONECTADO · última consulta confirmada"
                        else -> "CONECTADO · mostrando caché"
                    },
                    color = if (stale) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Shows the feed's own generation time next to when the app last checked it, since
                // the two can differ.
                ui.snapshot?.let {
                    Text(
                        "Feed: ${date(it.feed.generated)} · consulta: ${date(it.checkedAt)}",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }, bottomBar = {
            SelvolinNavigation(
                current = Tab.entries[tab],
                select = { tab = it.ordinal },
            )
        }) { pad ->
            Column(Modifier.padding(pad).fillMaxSize()) {
                if (ui.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Tabs 0 and 1 share the period chips, the filter summary and the footer texts.
                // Only the middle body differs: the map for 0, the searchable list for 1.
                when (tab) {
                    0, 1 -> {
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // One chip per Period entry. The highlight compares against ui.period,
                            // so it follows the view model state rather than the tap itself.
                            Period.entries.forEach { FilterChip(selected = ui.period == it, onClick = { vm.period(it) }, label = { Text(it.label) }) }
                            OutlinedButton({ showFilters = true }) { Text("Filtros") }
                        }
                        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text("${ui.filtered.size} eventos", fontWeight = FontWeight.Bold)
                            Text(ui.filters.sort.label, style = MaterialTheme.typography.labelLarge)
                        }
                        // Shown only when a center filter exists. A null radius reads as no radius
                        // limit.
                        ui.filters.center?.let {
                            Text(
                                "Centro: ${number(it.lat, 2)}, ${number(it.lon, 2)} · ${ui.filters.radiusKm?.let { km -> length(km, ui.preferences) } ?: "sin límite de radio"}",
                                Modifier.padding(horizontal = 18.dp),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        if (tab == 0) {
                            // Picking a point on the map sets it as the filter center and opens
                            // the zone dialog there. Dismissing the dialog still leaves the new
                            // center applied.
                            WorldMap(
                                events = ui.filtered,
                                countries = ui.countries,
                                dark = ui.preferences.dark,
                                center = ui.filters.center,
                                onSelect = { selectedId = it.id },
                                onCenter = {
                                    vm.filters(ui.filters.copy(center = it))
                                    newZonePoint = it
                                    createZone = true
                                },
                                modifier = Modifier.fillMaxWidth().weight(1f),
                            )
                            Row(
                                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each legend label is paired with a sample magnitude fed to
                                // magnitudeColor, the same function the cards use for their
                                // badges. A null sample stands for events without a magnitude.
                                listOf("M < 3" to 2.0, "3–4,9" to 4.0, "5–5,9" to 5.0, "≥ 6" to 6.0, "Sin M" to null).forEach { (label, magnitude) ->
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Box(Modifier.size(8.dp).background(magnitudeColor(magnitude), RoundedCornerShape(4.dp)))
                                        Spacer(Modifier.width(5.dp))
                                        Text(label, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                            // Tells an empty feed apart from filters that exclude every loaded
                            // event.
                            if (ui.filtered.isEmpty()) {
                                Text(
                                    if (ui.events.isEmpty()) "Sin eventos cargados. Conéctate y pulsa Actualizar." else "No hay eventos que coincidan con estos filtros.",
                                    Modifier.padding(horizontal = 18.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        } else {
                            // Each keystroke writes the query straight into the filters through
                            // the view model.
                            OutlinedTextField(
                                ui.filters.query,
                                { vm.filters(ui.filters.copy(query = it)) },
                                Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                                label = { Text("Buscar lugar") },
                                singleLine = true,
                            )
                            // weight(1f) gives the list whatever height is left after the rows
                            // above and the footer texts below.
                            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                if (ui.filtered.isEmpty()) item { Text("No hay eventos que mostrar.") }
                                // Item keys are event ids, which must be unique within ui.filtered
                                // or Compose rejects the list.
                                items(ui.filtered, key = { it.id }) { q ->
                                    QuakeCard(
                                        q = q,
                                        p = ui.preferences,
                                        center = ui.filters.center,
                                        onClick = { selectedId = q.id },
                                    )
                                }
                            }
                        }
                        // Status text from the view model, limited to three lines.
                        Text(
                            ui.message,
                            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 3,
                        )
                        Text(
                            "Información sísmica · no es alerta temprana ni servicio de emergencias",
                            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Adding a zone starts from the current filter center, which may be null,
                    // while editing starts from the zone's own center. Deleting drops the zone by
                    // id and saves the preferences. Using a zone copies its minimum, center and
                    // radius into the filters, sorts by distance and switches to the map tab.
                    2 -> ZonesScreen(
                        preferences = ui.preferences,
                        onAdd = {
                            newZonePoint = ui.filters.center
                            createZone = true
                        },
                        onEdit = {
                            editingZone = it
                            newZonePoint = it.center
                            createZone = true
                        },
                        onDelete = { zone ->
                            vm.preferences(ui.preferences.copy(zones = ui.preferences.zones.filterNot { it.id == zone.id }))
                        },
                        onUse = {
                            vm.filters(ui.filters.copy(min = it.minimum, center = it.center, radiusKm = it.radiusKm, sort = Sort.DISTANCE))
                            tab = 0
                        },
                    )
                    // Settings edits are passed straight to the view model's preferences function.
                    3 -> SettingsScreen(ui.preferences, vm::preferences)
                }
            }
        }
        // Country names come from the loaded country data, or an empty list before it arrives.
        // Applying sends the new filters and closes the dialog.
        if (showFilters) FiltersDialog(ui.filters, ui.countries?.all?.map { it.name } ?: emptyList(), ui.preferences, { showFilters = false }, { vm.filters(it); showFilters = false })
        // Saving removes any zone with the same id, appends the saved one at the end, keeps at
        // most the first 20, then centers the filters on the zone with its radius. Both close
        // paths clear editingZone, so the next dialog starts without an initial zone.
        if (createZone) ZoneDialog(
            center = newZonePoint,
            initialZone = editingZone,
            preferences = ui.preferences,
            onDismiss = {
                createZone = false
                editingZone = null
            },
            onSave = { z ->
                val p = ui.preferences
                vm.preferences(p.copy(zones = (p.zones.filterNot { z.id == it.id } + z).take(20)))
                vm.filters(ui.filters.copy(center = z.center, radiusKm = z.radiusKm))
                createZone = false
                editingZone = null
            },
        )
        // Dismissing clears the selection. Creating a zone from the sheet uses the quake's
        // epicenter as the dialog center and closes the sheet.
        selected?.let { q ->
            ModalBottomSheet(onDismissRequest = { selectedId = null }) {
                QuakeDetails(q, ui.preferences, ui.filters.center) {
                    newZonePoint = q.point
                    createZone = true
                    selectedId = null
                }
            }
        }
    }
}

/**
 * Row card for one event. It shows a magnitude badge on a 16% alpha tint of magnitudeColor, then
 * the place, the local time and the depth. The distance from the filter center, computed with
 * distanceKm, is added only when a center exists.
 */
@Composable
fun QuakeCard(q: Quake, p: Preferences, center: Point?, onClick: () -> Unit) {
    Card(onClick, Modifier.fillMaxWidth()) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(Modifier.width(58.dp).background(magnitudeColor(q.magnitude).copy(alpha = .16f), RoundedCornerShape(12.dp)).padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The magnitude text takes the magnitude color only in dark theme. Light theme
                // uses onSurface.
                Text(
                    number(q.magnitude),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.ExtraBold,
                    color = if (p.dark) magnitudeColor(q.magnitude) else MaterialTheme.colorScheme.onSurface,
                )
                Text("MAGNITUD", style = MaterialTheme.typography.labelSmall)
            }
            Column(Modifier.weight(1f)) {
                // Up to three lines, so long place names wrap.
                Text(q.place, fontWeight = FontWeight.SemiBold, maxLines = 3)
                Text(date(q.time), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                val distance = center?.let { " · a ${length(distanceKm(it, q.point), p)}" } ?: ""
                Text("Prof. ${length(q.depthKm, p)}$distance", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Detail view shown in the bottom sheet. onZone is the caller's hook for creating a zone at this
 * quake.
 */
@Composable
fun QuakeDetails(q: Quake, p: Preferences, center: Point?, onZone: () -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "M ${number(q.magnitude)}",
            style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.ExtraBold,
            color = if (p.dark) magnitudeColor(q.magnitude) else MaterialTheme.colorScheme.primary,
        )
        Text(q.place, style = MaterialTheme.typography.headlineSmall)
        // Adds the device time zone id, so it is clear which zone date() rendered in.
        Text("${date(q.time)} · ${ZoneId.systemDefault().id}")
        HorizontalDivider()
        // Coordinates get four decimals, while magnitudes and lengths use the default one.
        Text("Epicentro: ${number(q.point.lat, 4)}°, ${number(q.point.lon, 4)}°")
        Text("Profundidad: ${length(q.depthKm, p)}")
        Text("País aproximado: ${q.country}")
        Text("Distancia al centro: ${center?.let { length(distanceKm(it, q.point), p) } ?: "elige un centro en Filtros"}")
        Text("Tipo de magnitud: ${q.magnitudeType.ifBlank { "sin especificar" }}")
        // Translates the status values reviewed and automatic. Any other value, including an empty
        // one, shows as unspecified.
        Text("Revisión: ${when (q.status) { "reviewed" -> "revisado"; "automatic" -> "automático / provisional"; else -> "sin especificar" }}")
        Text("Última modificación: ${date(q.updated)}")
        Text("USGS · ${q.id}", style = MaterialTheme.typography.bodySmall)
        // The link button is hidden when the event has no URL.
        if (q.url.isNotBlank()) Button({ openLink(context, q.url) }, Modifier.fillMaxWidth()) { Text("Abrir en USGS") }
        OutlinedButton(onZone, Modifier.fillMaxWidth()) { Text("Crear zona aquí") }
        Text("La magnitud mide el tamaño del terremoto, no la intensidad que notarías en un lugar. Los datos pueden revisarse. SELVOLIN SISMO no es un sistema de alerta sísmica temprana ni un servicio de emergencias.", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(16.dp))
    }
}
