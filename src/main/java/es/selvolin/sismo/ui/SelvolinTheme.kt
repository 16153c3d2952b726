/*
 * Defines the app's Material 3 look: a dark and a light color scheme, adjusted typography and
 * rounded shapes, all applied through SelvolinTheme. SelvolinNavigation and SelvolinPanel read
 * MaterialTheme when they compose, so they take their colors, type and shapes from whichever
 * scheme SelvolinTheme picked above them. The navigation bar holds no selection state of its own.
 * It draws one selectable cell per Tab entry and reports taps through select, so the caller must
 * feed the new tab back in as current for the highlight to move.
 */
package es.selvolin.sismo.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used as background, surface and lowest container in the dark scheme, so those three roles share
 * one color.
 */
val SelvolinInk = Color(0xFF090E15)
/**
 * Dark primary, and also the color of text and icons on primary containers, such as the selected
 * navigation pill.
 */
val SelvolinMint = Color(0xFF8AEAD0)

/**
 * Any color role not named here keeps the default value from darkColorScheme.
 */
private val darkSelvolin = darkColorScheme(
    primary = SelvolinMint,
    onPrimary = Color(0xFF102C26),
    primaryContainer = Color(0xFF142F2C),
    onPrimaryContainer = SelvolinMint,
    secondary = Color(0xFFAAB7C3),
    onSecondary = Color(0xFF16212D),
    secondaryContainer = Color(0xFF202C37),
    onSecondaryContainer = Color(0xFFE1EAF1),
    background = SelvolinInk,
    onBackground = Color(0xFFEFF4FA),
    surface = SelvolinInk,
    onSurface = Color(0xFFEFF4FA),
    surfaceVariant = Color(0xFF19232E),
    onSurfaceVariant = Color(0xFFAAB7C3),
    error = Color(0xFFFFB3A4),
    errorContainer = Color(0xFF462822),
    onErrorContainer = Color(0xFFFFDAD2),
    outline = Color(0xFF657481),
    outlineVariant = Color(0xFF28333E),
    surfaceContainer = Color(0xFF111B25),
    surfaceContainerHigh = Color(0xFF17232E),
    surfaceContainerLow = Color(0xFF0E151E),
    surfaceContainerLowest = SelvolinInk
)

/**
 * surfaceContainer and surfaceContainerLowest are both white, so the navigation bar and panels
 * show as white against the slightly tinted background.
 */
private val lightSelvolin = lightColorScheme(
    primary = Color(0xFF155E51),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD5F3E8),
    onPrimaryContainer = Color(0xFF174A40),
    secondary = Color(0xFF4C626A),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE0ECEB),
    onSecondaryContainer = Color(0xFF263F44),
    background = Color(0xFFF3F6F5),
    onBackground = Color(0xFF172629),
    surface = Color(0xFFF8FAF9),
    onSurface = Color(0xFF172629),
    surfaceVariant = Color(0xFFE9EFED),
    onSurfaceVariant = Color(0xFF4C626A),
    error = Color(0xFF9E3831),
    errorContainer = Color(0xFFFFE7DF),
    onErrorContainer = Color(0xFF74251E),
    outline = Color(0xFF71837E),
    outlineVariant = Color(0xFFCBD9D5),
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFE6EFEC),
    surfaceContainerLow = Color(0xFFF1F5F3),
    surfaceContainerLowest = Color.White
)

/**
 * Only weights and letter spacing are changed below, so sizes and line heights come from these
 * defaults.
 */
private val baseType = Typography()

/**
 * Only three styles are overridden; every other style, including the labelSmall used by the
 * navigation labels, stays at the Typography default.
 */
private val selvolinType = Typography(
    titleLarge = baseType.titleLarge.copy(
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.35).sp
    ),
    titleMedium = baseType.titleMedium.copy(
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.sp
    ),
    labelLarge = baseType.labelLarge.copy(fontWeight = FontWeight.SemiBold)
)

/**
 * Corner radii grow with the size class; SelvolinPanel uses large, which is 24dp.
 */
private val selvolinShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(30.dp)
)

/**
 * The caller decides dark or light, and the scheme used is one of the two fixed sets above.
 */
@Composable
fun SelvolinTheme(dark: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (dark) darkSelvolin else lightSelvolin,
        shapes = selvolinShapes,
        typography = selvolinType,
        content = content
    )
}

/**
 * A cell is highlighted only when it equals current, so a current that matches no entry leaves
 * every cell unselected.
 */
@Composable
fun SelvolinNavigation(current: Tab, select: (Tab) -> Unit) {
    val colors = MaterialTheme.colorScheme
    Surface(
        color = colors.surfaceContainer
    ) {
        Column {
            // The divider sits on top of the bar and separates it from the content above.
            HorizontalDivider(color = colors.outlineVariant)
            // Insets are taken only on the sides and bottom so the cells stay clear of the system
            // bars while the surface color runs behind them. The extra 4dp and 5dp padding is
            // added inside those insets. selectableGroup marks the cells as one group for
            // accessibility.
            Row(
                Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(
                            WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom
                        )
                    )
                    .selectableGroup()
                    .padding(horizontal = 4.dp, vertical = 5.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cells follow the declaration order of Tab, and weight(1f) splits the width
                // equally, so four entries each get a quarter of the width.
                Tab.entries.forEach { item ->
                    val selected = item == current
                    // The 62dp minimum height keeps the touch target large. selectable comes
                    // before the padding, so the padded area is clickable too.
                    Column(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 62.dp)
                            .selectable(
                                selected = selected,
                                role = Role.Tab,
                                onClick = { select(item) }
                            )
                            .padding(top = 4.dp, bottom = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The CircleShape on a 44 by 30dp box gives a capsule with 15dp radius,
                        // painted only behind the selected icon.
                        Box(
                            Modifier
                                .size(width = 44.dp, height = 30.dp)
                                .background(
                                    color = if (selected) {
                                        colors.primaryContainer
                                    } else {
                                        Color.Transparent
                                    },
                                    shape = CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon has no description because the label text below already
                            // names the tab.
                            Icon(
                                item.icon,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = if (selected) {
                                    colors.primary
                                } else {
                                    colors.onSurfaceVariant
                                }
                            )
                        }
                        // Full width with centered alignment keeps wrapped labels centered under
                        // the icon. The 13sp line height keeps two-line labels compact, and the
                        // selected label also gets a heavier weight.
                        Text(
                            text = item.label,
                            modifier = Modifier.fillMaxWidth(),
                            color = if (selected) {
                                colors.primary
                            } else {
                                colors.onSurfaceVariant
                            },
                            style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 0.sp),
                            lineHeight = 13.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun SelvolinPanel(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The content goes straight into the Surface with no padding, so callers supply their own
    // inner spacing. The 1dp outlineVariant border outlines the panel against the background.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer,
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outlineVariant
        ),
        content = content
    )
}
