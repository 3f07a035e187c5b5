package com.pelmelio.app.walk

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.BuildConfig
import com.pelmelio.app.data.WalkPoint
import com.pelmelio.app.ui.theme.LocalBrand
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Route maps. Default is an OpenStreetMap raster (attributed).
 * **Private view** draws the route alone, with no map downloaded.
 */

private const val TILE = 256.0

/**
 * Web Mercator x in world pixels at zoom z. For example, longitude 0 at z = 0 gives 128, the
 * center of the one tile.
 */
private fun px(lon: Double, z: Int) = (lon + 180.0) / 360.0 * TILE * (1 shl z)
private fun py(lat: Double, z: Int): Double {
    val r = Math.toRadians(lat)
    // Web Mercator y. It is 0 at the top at about 85.05° N and grows southward.
    return (1.0 - ln(tan(r) + 1.0 / cos(r)) / Math.PI) / 2.0 * TILE * (1 shl z)
}

@Composable
fun RouteMap(
    points: List<WalkPoint>,
    style: String,          // "osm" downloads map tiles; anything else draws the route alone
    modifier: Modifier = Modifier,
    height: Dp = 260.dp,
) {
    val c = LocalBrand.current
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val tiles = remember { mutableStateMapOf<String, ImageBitmap>() }

    BoxWithConstraints(
        modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(18.dp)).background(c.raised),
    ) {
        val wPx = with(density) { maxWidth.toPx() }
        val hPx = with(density) { height.toPx() }
        // Still samples are left out of the route, unless the series is
        // too sparse to judge by or nothing else is left.
        val clean = points.filterNot { it.mode == Mode.STILL && points.size >= 3 }.ifEmpty { points }
        // A line needs at least two points, and the zoom fit below needs a non-zero extent to work
        // from.
        if (clean.size < 2) {
            Text(
                if (clean.isEmpty()) "Waiting for GPS…" else "Keep moving to draw the route",
                color = c.muted, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.Center),
            )
            return@BoxWithConstraints
        }

        // Fit to the walk: center on its extent, shrink zoom until it fits.
        val zoom = (17 downTo 2).first { z ->
            val xs = clean.map { px(it.lon, z) }
            val ys = clean.map { py(it.lat, z) }
            xs.max() - xs.min() < wPx * 0.8 && ys.max() - ys.min() < hPx * 0.8
        }
        val xs = clean.map { px(it.lon, zoom) }
        val ys = clean.map { py(it.lat, zoom) }
        // Subtracting this origin centers the walk's extent in the box. For an x extent of 1000 to
        // 1200 in a 400 px box, ox = 900, which puts the walk at 100 to 300 on screen.
        val ox = (xs.max() + xs.min()) / 2.0 - wPx / 2.0   // pixel-space origin
        val oy = (ys.max() + ys.min()) / 2.0 - hPx / 2.0

        // Load only visible tiles, cached on disk for 30 days.
        if (style == "osm") {
            val tx0 = floor(ox / TILE).toInt(); val tx1 = floor((ox + wPx) / TILE).toInt()
            val ty0 = floor(oy / TILE).toInt(); val ty1 = floor((oy + hPx) / TILE).toInt()
            // The effect restarts, cancelling any loop still running, whenever the zoom or the
            // visible tile range changes.
            LaunchedEffect(zoom, tx0, ty0, tx1, ty1) {
                for (tx in tx0..tx1) for (ty in ty0..ty1) {
                    val key = "$zoom/$tx/$ty"
                    // A failed load stores nothing, so that tile is tried again the next time this
                    // effect runs.
                    if (key !in tiles) loadTile(ctx.cacheDir, zoom, tx, ty)?.let { tiles[key] = it }
                }
            }
        }

        Canvas(Modifier.fillMaxSize()) {
            if (style == "osm") tiles.forEach { (k, bmp) ->
                val (z, tx, ty) = k.split("/").map { it.toInt() }
                if (z == zoom) drawImage(
                    bmp,
                    dstOffset = IntOffset((tx * TILE - ox).toInt(), (ty * TILE - oy).toInt()),
                    dstSize = IntSize(TILE.toInt(), TILE.toInt()),
                )
            }
            for (i in 1 until clean.size) {
                val b = clean[i]
                val p0 = Offset((xs[i - 1] - ox).toFloat(), (ys[i - 1] - oy).toFloat())
                val p1 = Offset((xs[i] - ox).toFloat(), (ys[i] - oy).toFloat())
                // Vehicle segments are dashed. Each segment takes its mode from its end point.
                val vehicle = b.mode == Mode.VEHICLE
                val color = when (b.mode) {       // in-vehicle route in muted
                    Mode.RUN -> c.warm
                    Mode.VEHICLE -> c.muted
                    else -> c.pulse
                }
                // Backdrop then colored stroke for legibility over any tile.
                drawLine(Color.Black.copy(alpha = 0.25f), p0, p1, strokeWidth = 9.dp.toPx(), cap = StrokeCap.Round)
                drawLine(
                    color, p0, p1, strokeWidth = 5.dp.toPx(), cap = StrokeCap.Round,
                    pathEffect = if (vehicle) PathEffect.dashPathEffect(floatArrayOf(12f, 10f)) else null,
                )
            }
            val s = Offset((xs.first() - ox).toFloat(), (ys.first() - oy).toFloat())
            val e = Offset((xs.last() - ox).toFloat(), (ys.last() - oy).toFloat())
            // A white ring under each dot keeps the start and end markers visible over the route
            // line.
            drawCircle(Color.White, 8.dp.toPx(), s); drawCircle(c.move, 6.dp.toPx(), s)
            drawCircle(Color.White, 8.dp.toPx(), e); drawCircle(c.pulse, 6.dp.toPx(), e)
        }
        Text(
            if (style == "osm") "© OpenStreetMap contributors" else "Private view: no map downloaded",
            color = if (style == "osm") Color(0xFF333333) else c.muted, fontSize = 10.sp,
            modifier = Modifier.align(Alignment.BottomEnd)
                .background(if (style == "osm") Color.White.copy(alpha = 0.8f) else Color.Transparent)
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

private suspend fun loadTile(cache: File, z: Int, x: Int, y: Int): ImageBitmap? = withContext(Dispatchers.IO) {
    val n = 1 shl z
    // Rows do not wrap; a row above or below the map has no tile, so it is skipped.
    if (y !in 0 until n) return@withContext null
    // Wraps the column into 0 until n, so tiles west of the antimeridian reuse their column: with
    // n = 4, x = -1 gives ((-1 % 4) + 4) % 4 = 3.
    val xx = ((x % n) + n) % n
    val f = File(cache, "tiles/$z/$xx/$y.png")
    try {
        // 30 days is 30 × 86,400,000 = 2,592,000,000 ms, which is past Int.MAX_VALUE; the Long
        // literal keeps this from overflowing.
        if (!f.exists() || System.currentTimeMillis() - f.lastModified() > 30L * 86_400_000) {
            f.parentFile?.mkdirs()
            val url = URL("https://tile.openstreetmap.org/$z/$xx/$y.png")
            val conn = url.openConnection() as HttpURLConnection
            // Identify the app to the tile server.
            conn.setRequestProperty("User-Agent", "PelmeLio/${BuildConfig.VERSION_NAME} (Android; open-source watch companion)")
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            // The tile is downloaded beside the cache file and moved in whole, so a broken
            // download never stands in the cache as a fresh tile.
            val part = File(f.path + ".part")
            conn.inputStream.use { a -> FileOutputStream(part).use { b -> a.copyTo(b) } }
            part.renameTo(f)
        }
        BitmapFactory.decodeFile(f.path)?.asImageBitmap()
    } catch (_: Throwable) { null }
}

/**
 * Walking-directions URL through ten points of the walk, taken from the
 * walk and run samples (or all points if there are none). Null when
 * fewer than two points remain.
 */
fun googleMapsUrl(points: List<WalkPoint>): String? {
    val walk = points.filter { it.mode == Mode.WALK || it.mode == Mode.RUN }.ifEmpty { points }
    if (walk.size < 2) return null
    val step = (walk.size - 1) / 9.0
    // Ten evenly spaced picks always include the first and last point. With 21 points the step is
    // 20 / 9 ≈ 2.22, which gives indices 0, 2, 4, 6, 8, 11, 13, 15, 17, 20. Short walks repeat
    // points. The clamp guards against rounding past the end.
    val picks = (0..9).map { walk[(it * step).toInt().coerceAtMost(walk.lastIndex)] }
    // Locale.US keeps the decimal point as "." so that a comma locale cannot break the lat,lon
    // pair.
    fun ll(p: WalkPoint) = "%.5f,%.5f".format(Locale.US, p.lat, p.lon)
    // The eight inner picks become waypoints. %7C is the URL-encoded "|" separator between them.
    val way = picks.drop(1).dropLast(1).joinToString("%7C") { ll(it) }
    return "https://www.google.com/maps/dir/?api=1" +
        "&origin=${ll(picks.first())}&destination=${ll(picks.last())}" +
        "&waypoints=$way&travelmode=walking"
}
