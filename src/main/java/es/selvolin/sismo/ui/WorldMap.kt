/*
 * Draws an interactive world map of earthquakes in Jetpack Compose using an equirectangular
 * projection, where screen x = width/2 + (lon − cx)·scale and y = height/2 + (cy − lat)·scale.
 * Country outlines become cached Paths, and quake markers come from `cluster`, which is recomputed
 * whenever the viewport, zoom or center changes. Pinch, pan, the zoom buttons and the `center`
 * parameter all write the same saveable zoom/cx/cy state, which drives both drawing and
 * hit-testing. Taps call `onSelect` with the nearest marker's quake, and long presses turn the
 * screen position back into a Point for `onCenter`.
 */
package es.selvolin.sismo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import es.selvolin.sismo.data.Countries
import es.selvolin.sismo.domain.Point
import es.selvolin.sismo.domain.Quake
import es.selvolin.sismo.domain.cluster
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Picks a color by magnitude band, checked in order with a null magnitude getting its own color.
 * For example, 4.2 fails `< 3.0` but passes `< 5.0`, so it gets the third color, while 6.0 or more
 * falls to the last one.
 */
fun magnitudeColor(m: Double?): Color = when {
    m == null -> Color(0xFFAFBAC6)
    m < 3.0 -> Color(0xFF8AEAD0)
    m < 5.0 -> Color(0xFFFFCF6A)
    m < 6.0 -> Color(0xFFFF9466)
    else -> Color(0xFFFF607E)
}

@Composable
fun WorldMap(
    events: List<Quake>,
    countries: Countries?,
    dark: Boolean,
    center: Point?,
    onSelect: (Quake) -> Unit,
    onCenter: (Point) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Map center in degrees (cx = longitude, cy = latitude) and zoom factor, clamped to 1..24.
    var zoom by rememberSaveable { mutableFloatStateOf(1f) }
    var cx by rememberSaveable { mutableFloatStateOf(0f) }
    var cy by rememberSaveable { mutableFloatStateOf(0f) }
    // Measured canvas size in pixels, filled in by onSizeChanged; it stays Zero until the first
    // layout, so the scale guards below skip work until then.
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Runs only when `center` changes. It recenters the map on the new point and raises zoom to at
    // least 3 without lowering a higher zoom; a null center leaves the view as it is.
    LaunchedEffect(center) {
        center?.let {
            cx = it.lon.toFloat()
            cy = it.lat.toFloat()
            zoom = max(zoom, 3f)
        }
    }
    val density = LocalDensity.current.density
    // Country paths are built in degree units as (lon, −lat), negating latitude so north points up
    // on screen. They are rebuilt only when `countries` changes, and a null `countries` yields no
    // land.
    val paths = remember(countries) {
        countries?.all?.flatMap { country ->
            country.polygons.map { rings ->
                Path().apply {
                    // EvenOdd lets inner rings of a polygon cut holes instead of filling over the
                    // outer ring.
                    fillType = PathFillType.EvenOdd
                    for (ring in rings) {
                        ring.points.forEachIndexed { index, point ->
                            if (index == 0) moveTo(point.lon.toFloat(), -point.lat.toFloat())
                            else lineTo(point.lon.toFloat(), -point.lat.toFloat())
                        }
                        close()
                    }
                }
            }
        } ?: emptyList()
    }
    // Marker positions are screen pixels, so they must be reclustered on every pan, zoom or
    // resize; the last argument is 22 dp converted to pixels.
    val dots = remember(events, viewport, zoom, cx, cy, density) {
        cluster(events, viewport.width.toFloat(), viewport.height.toFloat(), zoom, cx, cy, 22f * density)
    }
    val ocean = Color(if (dark) 0xFF0E1823 else 0xFFE0EDF1)
    val land = Color(if (dark) 0xFF233C40 else 0xFFB9CCC8)
    val border = Color(if (dark) 0xFF476271 else 0xFF74918F)

    // Accessibility description that reports the live event count.
    val cd = "Mapa mundial con ${events.size} terremotos. Desliza para mover, pellizca para ampliar. " +
            "Mantén pulsado para elegir un centro. Los eventos también están en la pestaña Lista."
    Box(
        modifier
            .padding(horizontal = 14.dp)
            .clip(RoundedCornerShape(24.dp))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(24.dp))
            .background(ocean)
            .clipToBounds(),
    ) {
        Canvas(
            Modifier
                .fillMaxSize()
                .onSizeChanged { viewport = it }
                .semantics { contentDescription = cd }
                .pointerInput(Unit) {
                    // Keeps the world point under the gesture centroid in place while pinching.
                    detectTransformGestures { centroid, pan, zoomChange, _ ->
                        val baseScale = min(viewport.width / 360f, viewport.height / 180f)
                        // Before the first layout the viewport is zero, and dividing by a zero
                        // scale would give infinite coordinates.
                        if (baseScale <= 0f) return@detectTransformGestures
                        val currentScale = baseScale * zoom
                        val nextZoom = (zoom * zoomChange).coerceIn(1f, 24f)
                        val nextScale = baseScale * nextZoom
                        val pcx = viewport.width / 2f
                        val pcy = viewport.height / 2f
                        val oldX = centroid.x - pcx
                        val oldY = centroid.y - pcy
                        // Anchors the pinch: the longitude under the centroid, cx + oldX /
                        // currentScale, must sit at oldX + pan.x after the gesture. Solving for cx
                        // gives this; for example, a 2x zoom with no pan and the centroid 100 px
                        // right of center moves cx right by 50 / currentScale degrees.
                        cx = (cx + oldX / currentScale - (oldX + pan.x) / nextScale).coerceIn(-180f, 180f)
                        // The latitude terms have the opposite sign from longitude because screen
                        // y grows downward while latitude grows upward.
                        cy = (cy - oldY / currentScale + (oldY + pan.y) / nextScale).coerceIn(-90f, 90f)
                        zoom = nextZoom
                    }
                }
                .pointerInput(dots, zoom, cx, cy) {
                    detectTapGestures(
                        onTap = { pos ->
                            // Select the nearest drawn dot if it lies within the touch radius.
                            val dot = dots.minByOrNull {
                                hypot(it.x - pos.x, it.y - pos.y)
                            }
                            val markerRadiusPx = 32f * density
                            if (dot != null && hypot(dot.x - pos.x, dot.y - pos.y) < markerRadiusPx) onSelect(dot.quake)
                        },
                        onLongPress = { pos ->
                            val baseScale = min(viewport.width / 360f, viewport.height / 180f)
                            val scale = baseScale * zoom
                            if (scale <= 0f) return@detectTapGestures
                            val lat = (cy - (pos.y - viewport.height / 2f) / scale).toDouble().coerceIn(-90.0, 90.0)
                            val lon = (cx + (pos.x - viewport.width / 2f) / scale).toDouble().coerceIn(-180.0, 180.0)
                            onCenter(Point(lat, lon))
                        },
                    )
                },
        ) {
            // At zoom 1 the whole 360×180-degree world fits the smaller axis. For example,
            // 1080×540 px gives 3 px per degree.
            val baseScale = min(size.width / 360f, size.height / 180f)
            val scale = baseScale * zoom
            if (scale <= 0f) return@Canvas

            // Longitude/latitude grid every 30 degrees.
            for (longitude in -180..180 step 30) {
                // With cx 0, zoom 1 and width 1080, longitude −180 lands at x = 540 − 180·3 = 0,
                // the left edge.
                val x = size.width / 2f + (longitude - cx) * scale
                drawLine(
                    border.copy(alpha = .25f),
                    Offset(x, 0f),
                    Offset(x, size.height),
                    1f,
                )
            }
            for (latitude in -90..90 step 30) {
                val y = size.height / 2f + (cy - latitude) * scale
                drawLine(
                    border.copy(alpha = .25f),
                    Offset(0f, y),
                    Offset(size.width, y),
                    1f,
                )
            }

            withTransform({
                // Translating and then scaling about the origin maps a path point (lon, −lat) to
                // (w/2 + (lon − cx)·s, h/2 + (cy − lat)·s), which matches the grid and marker
                // formulas.
                translate(size.width / 2f - cx * scale, size.height / 2f + cy * scale)
                scale(scale, scale, pivot = Offset.Zero)
            }) {
                for (path in paths) {
                    drawPath(path, land)
                    // The stroke width is divided by scale because the stroke is drawn inside the
                    // scale transform, so the outline stays about 0.7 px on screen at every zoom.
                    drawPath(path, border, style = Stroke(width = .7f / scale))
                }
            }

            for (dot in dots) {
                // The radius grows by 1.2 dp per magnitude unit above a 4 dp base, and missing or
                // negative magnitudes use the base. Magnitude 5.0 gives 10 dp, or 20 px at density
                // 2, with a 4 dp translucent halo around it.
                val radius = 4f + ((dot.quake.magnitude ?: 0.0).coerceAtLeast(0.0) * 1.2f).toFloat()
                val r = radius * density
                val color = magnitudeColor(dot.quake.magnitude)
                val center = Offset(dot.x, dot.y)
                drawCircle(color.copy(alpha = .16f), r + 4f * density, center)
                drawCircle(color, r, center)
                drawCircle(if (dark) Color(0xFF0B1B29) else Color.White, r, center, style = Stroke(width = 1.4f * density))
                // A marker that stands for more than one event gets a small white center dot, as
                // the caption at the bottom explains.
                if (dot.count > 1) {
                    drawCircle(Color.White, 2f * density, center)
                }
            }

            // The crosshair is drawn last so it sits above land and markers. It uses the same
            // projection, so it follows the chosen point while the map pans.
            center?.let { selected ->
                val c = Offset(
                    size.width / 2f + (selected.lon.toFloat() - cx) * scale,
                    size.height / 2f + (cy - selected.lat.toFloat()) * scale,
                )
                drawCircle(Color.White, 11f * density, c, style = Stroke(width = 2f * density))
                drawLine(Color.White, Offset(c.x - 16f * density, c.y), Offset(c.x + 16f * density, c.y), 2f * density)
                drawLine(Color.White, Offset(c.x, c.y - 16f * density), Offset(c.x, c.y + 16f * density), 2f * density)
            }
        }
        Column(
            Modifier.align(Alignment.TopEnd).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each press multiplies zoom by 1.6 (1 → 1.6 → 2.56 …) up to the same 24 cap that
            // pinching uses.
            FilledTonalButton(
                onClick = { zoom = (zoom * 1.6f).coerceAtMost(24f) },
                Modifier.size(48.dp).semantics { contentDescription = "Ampliar mapa" },
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("+")
            }
            // Divides by 1.6 and never goes below 1, the zoom at which the whole world fits.
            FilledTonalButton(
                onClick = { zoom = (zoom / 1.6f).coerceAtLeast(1f) },
                Modifier.size(48.dp).semantics { contentDescription = "Reducir mapa" },
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("−")
            }
            // Resets only the view. The selected `center` and its crosshair are left untouched,
            // and because the LaunchedEffect runs only when `center` changes, the map is not
            // recentered on it again.
            FilledTonalButton(
                onClick = { zoom = 1f; cx = 0f; cy = 0f },
                contentPadding = PaddingValues(4.dp),
            ) {
                Text(
                    "Vista mundial",
                    maxLines = 1,
                    softWrap = false,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // A semi-opaque backing keeps the caption readable over grid lines and land drawn beneath
        // it.
        Text(
            "Natural Earth · USGS\nPunto blanco: varios eventos; se muestra el mayor",
            Modifier.align(Alignment.BottomStart).background(ocean.copy(alpha = .85f)).padding(8.dp),
            color = Color(if (dark) 0xFFD4E4EC else 0xFF263E48),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
