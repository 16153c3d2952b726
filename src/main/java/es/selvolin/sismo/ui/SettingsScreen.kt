package es.selvolin.sismo.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import es.selvolin.sismo.domain.Preferences
import es.selvolin.sismo.number
import kotlin.math.roundToInt

@Composable
fun SettingsScreen(preferences: Preferences, onChange: (Preferences) -> Unit) {
    val p = preferences
    val context = LocalContext.current
    // The result is not needed: without the permission the worker still runs, only the
    // notification is not shown.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Ajustes", style = MaterialTheme.typography.titleLarge)
        SelvolinPanel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(vertical = 8.dp)) {
                Heading("Apariencia")
                SwitchRow("Tema oscuro", p.dark) { onChange(p.copy(dark = it)) }
                SwitchRow("Millas", p.miles) { onChange(p.copy(miles = it)) }
            }
        }
        SelvolinPanel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(vertical = 8.dp)) {
                Heading("Notificaciones")
                SwitchRow("Alertas", p.alerts) { on ->
                    // Android 13+ asks for the notification permission when alerts are turned on.
                    if (on && Build.VERSION.SDK_INT >= 33 &&
                        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    // enabledAt makes quakes from before this moment never alert.
                    onChange(if (on) p.copy(alerts = true, enabledAt = System.currentTimeMillis()) else p.copy(alerts = false))
                }
                Text("Magnitud mínima de alerta: M ${number(p.alertMin)}", Modifier.padding(horizontal = 16.dp))
                // 23 steps between -2 and 10 give values every 0.5. Rounding removes float noise,
                // and only a real change is saved while dragging.
                Slider(
                    p.alertMin.toFloat(),
                    { v -> ((v * 2).roundToInt() / 2.0).let { if (it != p.alertMin) onChange(p.copy(alertMin = it)) } },
                    Modifier.padding(horizontal = 16.dp),
                    valueRange = -2f..10f,
                    steps = 23,
                )
                Text("Intervalo de comprobación", Modifier.padding(horizontal = 16.dp))
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(30L, 60L, 180L, 360L).forEach { m ->
                        FilterChip(p.intervalMinutes == m, { onChange(p.copy(intervalMinutes = m)) }, label = { Text("$m min") })
                    }
                }
                SwitchRow("Solo con Wi-Fi", p.wifiOnly) { onChange(p.copy(wifiOnly = it)) }
                SwitchRow("Solo en mis zonas", p.zonesOnly) { onChange(p.copy(zonesOnly = it)) }
                Text(
                    "Las alertas son información periódica, no una alerta sísmica temprana.",
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
}

// The whole row toggles, so a click on the label text flips the switch.
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}
