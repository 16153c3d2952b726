/*
 * Defines the four screens of the bottom navigation, each pairing a Spanish label with an outlined
 * Material icon; the declaration order is the order entries and ordinal report.
 */
package es.selvolin.sismo.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    MAP("Mapa", Icons.Outlined.LocationOn),
    SEARCH("Buscar", Icons.Outlined.Search),
    SAVED("Mis zonas", Icons.Outlined.Favorite),
    SETTINGS("Ajustes", Icons.Outlined.Settings);
}
