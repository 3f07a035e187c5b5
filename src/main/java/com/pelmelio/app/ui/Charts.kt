/*
 * Draws two Compose canvas charts. EcgChart draws an ECG-paper grid sized from the window length,
 * then draws the trace on top, so the grid must come first. drawTrace plots a window of integer
 * samples, centred vertically on their median. drawGrid and drawTrace share only the canvas width,
 * height and seconds passed down to them. LineChart scales (x, value) pairs linearly between the
 * first and last x and between a given or computed y range.
 */
package com.pelmelio.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.pelmelio.app.ui.theme.LocalBrand

/**
 * ECG-paper style chart: thin + thick gridlines and a trace.
 * samples: raw ints sampled at [sampleRate] Hz.
 */
@Composable
fun EcgChart(
    samples: IntArray,
    sampleRate: Int,
    modifier: Modifier = Modifier,
    seconds: Double = 5.0,
    /** optional window: start sample index (null = last `seconds`) */
    startSample: Int? = null,
    height: Dp = 180.dp,
    grid: Boolean = true
) {
    val brand = LocalBrand.current
    // Pulse-tinted paper grid; the trace uses the text colour on the grid, the pulse colour without it.
    val gridColor = brand.pulse
    val trace = if (grid) brand.text else brand.pulse

    Canvas(modifier.fillMaxWidth().height(height)) {
        val w = size.width
        val h = size.height
        if (grid) {
            drawGrid(gridColor, w, h, seconds)
        }
        drawTrace(samples, sampleRate, seconds, startSample, w, h, trace)
    }
}

private fun DrawScope.drawGrid(grid: Color, w: Float, h: Float, seconds: Double) {
    // With 5 seconds this gives 125 small squares, so a 1000 px width makes each cell 8 px. The
    // horizontal lines reuse the same cell so the squares stay square.
    val cell = w / (seconds / 0.04).toFloat() // one small square per 40 ms
    // vertical lines every small square (thin), every 5th (thick)
    var x = 0f
    var i = 0
    while (x <= w) {
        drawLine(grid.copy(alpha = if (i % 5 == 0) 0.45f else 0.15f),
            Offset(x, 0f), Offset(x, h), strokeWidth = if (i % 5 == 0) 1.5f else 0.7f)
        x += cell; i++
    }
    // horizontal lines centered
    val midY = h / 2f
    // The midline is drawn by both loops, so thick lines fall every fifth cell counted from the
    // centre rather than from the top.
    var y = midY; i = 0
    while (y <= h) {
        drawLine(grid.copy(alpha = if (i % 5 == 0) 0.45f else 0.15f), Offset(0f, y), Offset(w, y))
        y += cell; i++
    }
    y = midY; i = 0
    while (y >= 0f) {
        drawLine(grid.copy(alpha = if (i % 5 == 0) 0.45f else 0.15f), Offset(0f, y), Offset(w, y))
        y -= cell; i++
    }
}

private fun DrawScope.drawTrace(
    samples: IntArray,
    sampleRate: Int,
    seconds: Double,
    startSample: Int?,
    w: Float,
    h: Float,
    trace: Color
) {
    // At least 2 keeps the divisor want - 1 above zero; for example, 250 Hz over 5 s gives 1250
    // samples.
    val want = (sampleRate * seconds).toInt().coerceAtLeast(2)
    // With no start given, the last want samples are shown. A shorter series starts at 0 and
    // covers only the left part of the width, because x is divided by want - 1, not by the segment
    // length.
    val start = startSample ?: (samples.size - want).coerceAtLeast(0)
    val end = (start + want).coerceAtMost(samples.size)
    if (end - start < 2) return
    val seg = samples.copyOfRange(start, end)
    // For an even count this picks the upper of the two middle values.
    val median = seg.sorted().let { it[it.size / 2] }.toFloat()
    // The largest swing from the median, at least 50, plus 10% headroom. With median 500, max 800
    // and min 400, amp is 330, so the peak sits at 300/330 of the half height.
    val amp = (maxOf(seg.max() - median, median - seg.min(), 50f)) * 1.10f
    val path = Path()
    seg.forEachIndexed { ix, s ->
        val px = ix * w / (want - 1)
        val py = (h / 2f) - ((s - median) / amp) * (h / 2f)
        if (ix == 0) path.moveTo(px, py) else path.lineTo(px, py)
    }
    drawPath(path, trace, style = Stroke(width = 2f, cap = StrokeCap.Round))
}

/** Simple line chart for trends. points: (x, value). */
@Composable
fun LineChart(
    points: List<Pair<Long, Double>>,
    modifier: Modifier = Modifier,
    height: Dp = 120.dp,
    minY: Double? = null,
    maxY: Double? = null
) {
    val c = MaterialTheme.colorScheme.primary
    val axis = MaterialTheme.colorScheme.outlineVariant
    Canvas(modifier.fillMaxWidth().height(height)) {
        val w = size.width; val h = size.height
        drawLine(axis, Offset(0f, h - 1f), Offset(w, h - 1f)) // baseline
        // The baseline is drawn before this check, so an empty or single-point chart still shows
        // it.
        if (points.size < 2) return@Canvas
        val xs = points.map { it.first.toDouble() }
        val ys = points.map { it.second }
        // The first and last points set the x span; a span of zero is widened to 1 to avoid
        // dividing by zero.
        val x0 = xs.first(); val x1 = xs.last().coerceAtLeast(x0 + 1.0)
        // Explicit bounds replace the data range and values outside them are not clamped. hi stays
        // above lo so a flat series still divides safely.
        val lo = minY ?: ys.min(); val hi = (maxY ?: ys.max()).coerceAtLeast(lo + 1e-6)
        val path = Path()
        points.forEachIndexed { i, p ->
            val pxf = (((p.first - x0) / (x1 - x0)) * w).toFloat()
            val pyf = (h - ((p.second - lo) / (hi - lo)) * h).toFloat()
            if (i == 0) path.moveTo(pxf, pyf) else path.lineTo(pxf, pyf)
        }
        drawPath(path, c, style = Stroke(width = 3f, cap = StrokeCap.Round))
    }
}
