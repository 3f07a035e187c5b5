/*
 * Renders a multi-page A4 PDF health summary for the last given number of days, drawing everything
 * with the Android canvas from locally stored watch data. build first loads per-day and
 * whole-period data, then draws the header, a stats table, line or bar charts, up to three ECG
 * strips and up to thirty alerts. Drawing goes through local functions that share the current
 * page, canvas and vertical cursor y, and newPage runs before any drawing while finish closes each
 * page before the next starts. The finished document goes to the app cache and its File is
 * returned.
 */
package com.pelmelio.app.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.pdf.PdfDocument
import com.pelmelio.sleep.SleepAnalysis
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Builds a PDF of the last N days, all rendered on the phone from local
 * data (period stats, per-day charts, ECG strips as drawn traces, walks, alerts).
 */
object Report {

    /**
     * A4 portrait in PDF points (1/72 inch), with M as the margin on every side.
     */
    private const val W = 595f
    private const val H = 842f
    private const val M = 40f
    /**
     * A getter rather than a stored value, so each read picks up the device's current time zone.
     */
    private val zone get() = ZoneId.systemDefault()
    private val dFmt = DateTimeFormatter.ofPattern("d MMM yyyy")
    private val dtFmt = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")

    private fun paint(size: Float, bold: Boolean = false, color: Int = Color.rgb(20, 24, 30)) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size; this.color = color; isFakeBoldText = bold
        }

    @Throws(IOException::class)
    fun build(context: Context, m: WatchManager, days: Int): File {
        val today = LocalDate.now(zone)
        // Subtracting days - 1 keeps today inside the period, so days = 7 starts six days ago;
        // from and to then bound a half-open range of epoch seconds.
        val startDay = today.minusDays(days - 1L)
        val from = startDay.atStartOfDay(zone).toEpochSecond()
        val to = today.plusDays(1).atStartOfDay(zone).toEpochSecond()
        // This one flag switches temperature, weight and walk distance to US units together.
        val us = m.prefs.profile?.fahrenheit == true
        fun f(c: Double) = if (us) "%.1f °F".format(c * 9 / 5 + 32) else "%.1f °C".format(c)

        // ---- data ----
        val perDay = (0 until days).map { i ->
            val d = startDay.plusDays(i.toLong())
            val s = d.atStartOfDay(zone).toEpochSecond()
            // Each day runs to the next local midnight, so a daylight-saving change day keeps its
            // 23 or 25 hours.
            d to DayData.load(m, s, d.plusDays(1).atStartOfDay(zone).toEpochSecond())
        }
        // Reads from one day before the period so a night that began the evening before still has
        // its samples; the nights are then kept only if they end inside the period.
        val sleepAll = m.store.samples("sleep_level", from - 86400, 200_000).filter { it.utc < to }
        val nights = SleepAnalysis.nights(sleepAll).filter { it.end in from..to }
        val spo2All = (m.store.samples("spo2", from, 20_000) +
                m.store.samples("spo2_night", from, 20_000)).filter { it.utc < to }
        val weights = m.store.samples("weight_kg", from, 5000).filter { it.utc < to }
        val walks = m.store.walks(500).filter { it.start in from until to }
        val ecgs = m.store.ecgs(50).filter { it.utc in from until to }
        val alerts = m.store.alerts(200).filter { it.utc in from until to }

        // page, c and y are shared by newPage, finish, chart and the drawing below, so every draw
        // must come after the first newPage.
        val doc = PdfDocument()
        var pageNum = 0
        var page: PdfDocument.Page? = null
        var c: Canvas? = null
        var y = 0f
        fun newPage() {
            pageNum++
            page = doc.startPage(PdfDocument.PageInfo.Builder(W.toInt(), H.toInt(), pageNum).create())
            c = page!!.canvas
            c!!.drawText("PelmeLio · health summary · page $pageNum", M, H - 20f,
                paint(8f, color = Color.GRAY))
            c!!.drawText("Generated on the user's phone from their watch data. Not a medical device or diagnosis.",
                M + 185f, H - 20f, paint(8f, color = Color.GRAY))
            // Resets the cursor to the top margin; each section advances y by the height it used.
            y = M + 10f
        }
        fun finish() { doc.finishPage(page) }
        newPage()

        // ---- header ----
        c!!.drawText("Health summary", M, y + 14f, paint(22f, bold = true)); y += 34f
        val profile = m.prefs.profile
        val age = profile?.ageOn(today)
        val who = listOfNotNull(profile?.firstName, age?.let { "age $it" },
            profile?.let { if (it.gender == 1) "female" else "male" }).joinToString(" · ")
        c!!.drawText(who, M, y, paint(11f)); y += 16f
        c!!.drawText("Period: ${dFmt.format(startDay)} – ${dFmt.format(today)} (${days} days) · " +
                "Watch: ${m.prefs.watchModel ?: "Withings watch"}", M, y, paint(11f)); y += 24f

        // ---- 1. at-a-glance stats ----
        val rhrs = perDay.mapNotNull { it.second.restingHr?.toDouble() }
        // HRV, temperature and breathing values are pooled across all samples, so a day with more
        // samples weighs more in the average than a day with few.
        val hrvs = perDay.flatMap { it.second.hrv.map { s -> s.value } }
        val temps = perDay.flatMap { it.second.temps.map { s -> s.value } }
        val rrs = perDay.flatMap { it.second.rr.map { s -> s.value } }
        // days without any recorded steps are left out of the average
        val steps = perDay.map { it.second.steps.toDouble() }.filter { it > 0 }
        val stats = listOf(
            "Resting heart rate" to rhrs.averageOrNull()?.let { "%.0f bpm (range %.0f–%.0f)".format(it, rhrs.min(), rhrs.max()) },
            "Heart-rate variability (RMSSD)" to hrvs.averageOrNull()?.let { "%.0f ms".format(it) },
            "Blood oxygen (SpO2)" to spo2All.map { it.value }.averageOrNull()?.let {
                "%.1f %% (lowest %.0f %%)".format(it, spo2All.minOf { s -> s.value })
            },
            "Temperature (wrist estimate)" to temps.averageOrNull()?.let {
                "${f(it)} (range ${f(temps.min())}–${f(temps.max())})"
            },
            "Breathing rate" to rrs.averageOrNull()?.let { "%.0f breaths/min".format(it) },
            "Sleep" to nights.takeIf { it.isNotEmpty() }?.let {
                val asleep = nights.map { n -> n.asleepS / 3600.0 }
                val avg = asleep.average()
                // Pools seconds asleep over seconds in bed, e.g. 25200 over 28800 gives 87, and
                // the divisor of at least 1 keeps a zero in-bed total from dividing by zero.
                val eff = nights.sumOf { n -> n.asleepS } * 100L / nights.sumOf { n -> n.inBedS }.coerceAtLeast(1)
                "%.1f h asleep on average, %d%% efficiency (%d nights)".format(avg, eff.toInt(), nights.size)
            },
            "Steps" to steps.averageOrNull()?.let { "%,.0f per day".format(it) },
            "Weight" to weights.takeIf { it.isNotEmpty() }?.let {
                // Compares the first and last samples in the order the store returned them, with
                // 0.4536 kg to the pound for US units.
                val a = it.first().value; val b = it.last().value
                if (us) "%.1f → %.1f lb".format(a / 0.4536, b / 0.4536) else "%.1f → %.1f kg".format(a, b)
            },
            "GPS walks" to walks.takeIf { it.isNotEmpty() }?.let {
                val dist = it.sumOf { w -> w.distanceM } / if (us) 1609.344 else 1000.0
                "%d walks, %.1f %s total".format(it.size, dist, if (us) "mi" else "km")
            },
            "ECG recordings" to ecgs.takeIf { it.isNotEmpty() }?.let { e ->
                "${e.size} (${e.count { x -> x.classification.equals("Normal", true) }} classified Normal by the watch)"
            }
        )
        val line = Paint().apply { color = Color.rgb(225, 229, 235); strokeWidth = 0.7f }
        // A null value prints as a dash, so every row is drawn even without data, 19 points apart.
        stats.forEach { (k, v) ->
            c!!.drawText(k, M, y, paint(10.5f, bold = true))
            c!!.drawText(v ?: "–", M + 190f, y, paint(10.5f))
            y += 6f; c!!.drawLine(M, y, W - M, y, line); y += 13f
        }
        y += 10f

        // ---- chart helper ----
        fun chart(title: String, pts: List<Pair<Long, Double>>, color: Int, bar: Boolean = false, fmt: (Double) -> String = { "%.0f".format(it) }) {
            // Starts a new page when the 120-point chart block would cross the bottom limit of H -
            // M - 10, which is 792.
            if (y + 120f > H - M - 10f) { finish(); newPage() }
            c!!.drawText(title, M, y + 10f, paint(11f, bold = true)); y += 18f
            val h = 80f; val cw = W - 2 * M - 40f
            val top = y
            val box = Paint().apply { style = Paint.Style.STROKE; this.color = Color.rgb(210, 214, 220) }
            c!!.drawRect(M, top, M + cw, top + h, box)
            if (pts.isNotEmpty()) {
                // If all values are equal, hi becomes lo + 1 so gy never divides by zero.
                val lo = pts.minOf { it.second }; val hi = pts.maxOf { it.second }.let { if (it - lo < 1e-6) lo + 1 else it }
                val x0 = startDay.atStartOfDay(zone).toEpochSecond().toFloat()
                val x1 = today.plusDays(1).atStartOfDay(zone).toEpochSecond().toFloat()
                // Maps time linearly across the whole period, so daily points placed at local noon
                // land in the middle of their day.
                fun gx(t: Long) = M + ((t - x0) / (x1 - x0)) * cw
                // Keeps 5 points of padding at top and bottom: with lo 50, hi 70 and h 80, 50
                // plots at top + 75 and 70 at top + 5.
                fun gy(v: Double) = (top + h - ((v - lo) / (hi - lo) * (h - 10) + 5)).toFloat()
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.color = color; strokeWidth = 1.6f
                    style = if (bar) Paint.Style.FILL else Paint.Style.STROKE
                }
                // Bars are 6 points wide and run from the value down to the chart's bottom edge.
                if (bar) pts.forEach { (t, v) -> c!!.drawRect(gx(t) - 3f, gy(v), gx(t) + 3f, top + h, paint) }
                else {
                    val path = Path(); pts.forEachIndexed { i, (t, v) -> if (i == 0) path.moveTo(gx(t), gy(v)) else path.lineTo(gx(t), gy(v)) }
                    // The same paint is switched to fill so that the dots at each point are solid.
                    c!!.drawPath(path, paint); paint.style = Paint.Style.FILL
                    pts.forEach { (t, v) -> c!!.drawCircle(gx(t), gy(v), 1.8f, paint) }
                }
                c!!.drawText(fmt(hi), M + cw + 4f, top + 9f, paint(8f, color = Color.GRAY))
                c!!.drawText(fmt(lo), M + cw + 4f, top + h, paint(8f, color = Color.GRAY))
            } else c!!.drawText("No data", M + 8f, top + h / 2f, paint(9f, color = Color.GRAY))
            // Moves the cursor below the chart box, whether or not it drew any data.
            y = top + h + 18f
        }
        // 2. resting HR per day
        chart("Resting heart rate per day (bpm)",
            perDay.mapNotNull { (d, day) -> day.restingHr?.let { noon(d) to it.toDouble() } },
            Color.rgb(217, 68, 42))
        // 3. sleep per night
        chart("Sleep per night (hours asleep)",
            nights.map { it.end to it.asleepS / 3600.0 }, Color.rgb(59, 102, 219), bar = true,
            fmt = { "%.1f".format(it) })
        // 4. temperature per day
        chart("Temperature, daily average",
            perDay.mapNotNull { (d, day) ->
                val v = day.temps.takeIf { it.isNotEmpty() }?.map { it.value }?.average() ?: return@mapNotNull null
                noon(d) to (if (us) v * 9 / 5 + 32 else v)
            }, Color.rgb(158, 95, 0), fmt = { "%.1f".format(it) })
        // 5. weight
        if (weights.isNotEmpty()) chart("Weight (${if (us) "lb" else "kg"})",
            weights.map { it.utc to (if (us) it.value / 0.4536 else it.value) }, Color.rgb(116, 72, 208),
            fmt = { "%.1f".format(it) })

        // ---- 6. ECG strips ----
        ecgs.take(3).forEach { e ->
            val need = 40f * 2.8346457f * 2 + 50f
            if (y + need > H - M - 10f) { finish(); newPage() }
            c!!.drawText("ECG ${dtFmt.format(Instant.ofEpochSecond(e.utc).atZone(zone))} · " +
                    "${e.classification ?: "no result"}${e.heartRate?.let { " · ${it.toInt()} bpm" } ?: ""}",
                M, y + 10f, paint(11f, bold = true)); y += 18f
            val mm = 2.8346457f
            // Number of whole seconds at 25 mm/s that fit the width, capped at 6: a 515-point
            // width fits 7, so each row shows 6 seconds.
            val rowsPer = ((W - 2 * M) / (25 * mm)).toInt().coerceAtMost(6)
            for (row in 0 until 2) {
                val top = y; val height = 40f * mm; val width = rowsPer * 25 * mm
                val grid = Paint().apply { color = Color.rgb(250, 205, 200); strokeWidth = 0.3f }
                val bold = Paint().apply { color = Color.rgb(240, 150, 140); strokeWidth = 0.7f }
                var gx = 0f; var k = 0
                // Grid lines every 1 mm, with every fifth line bold, give 5 mm squares like
                // standard ECG paper.
                while (gx <= width + 0.1f) { c!!.drawLine(M + gx, top, M + gx, top + height, if (k % 5 == 0) bold else grid); gx += mm; k++ }
                var gy = 0f; k = 0
                while (gy <= height + 0.1f) { c!!.drawLine(M, top + gy, M + width, top + gy, if (k % 5 == 0) bold else grid); gy += mm; k++ }
                // Sample range for this row, clamped to the recording length: at 250 Hz the second
                // row covers 1500 to 3000.
                val from = (row * rowsPer * e.sampleRate).coerceAtMost(e.samples.size)
                val to = ((row + 1) * rowsPer * e.sampleRate).coerceAtMost(e.samples.size)
                if (to - from > 2) {
                    val seg = e.samples.copyOfRange(from, to)
                    // Centres the trace on the median sample and scales to the larger distance to
                    // either extreme, at least 50 units, with 15 % headroom; with median 0, min
                    // -30 and max 120, half is 138.
                    val sorted = seg.sorted(); val med = sorted[sorted.size / 2].toFloat()
                    val half = (maxOf(sorted.last() - med, med - sorted.first(), 50f) * 1.15f)
                    val path = Path()
                    seg.forEachIndexed { i, v ->
                        val tx = M + (i.toFloat() / e.sampleRate) * 25f * mm
                        val ty = top + height / 2f - (v - med) / half * (height / 2f)
                        if (i == 0) path.moveTo(tx, ty) else path.lineTo(tx, ty)
                    }
                    c!!.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; strokeWidth = 0.8f; style = Paint.Style.STROKE })
                }
                // Labels each row by its seconds range, e.g. 0–6 s and 6–12 s.
                c!!.drawText("${row * rowsPer}–${(row + 1) * rowsPer} s · 25 mm/s · amplitude auto-scaled (watch units)",
                    M, top + height + 9f, paint(7.5f, color = Color.GRAY))
                y = top + height + 16f
            }
            y += 6f
        }

        // ---- 7. alerts ----
        if (alerts.isNotEmpty()) {
            if (y + 60f > H - M - 10f) { finish(); newPage() }
            c!!.drawText("Alerts in this period", M, y + 10f, paint(11f, bold = true)); y += 20f
            alerts.take(30).forEach { a ->
                if (y > H - M - 10f) { finish(); newPage() }
                // The text is cut to 110 characters to stay on one line.
                c!!.drawText("${dtFmt.format(Instant.ofEpochSecond(a.utc).atZone(zone))} · ${a.severity.name.lowercase()} · ${a.message}".take(110),
                    M, y, paint(9.5f)); y += 14f
            }
        }
        // Closes the last open page; writeTo below needs every page finished.
        finish()

        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The file name includes today's date, so a second report on the same day replaces the
        // first.
        val file = File(dir, "pelmelio-report-$today.pdf")
        // The PDF must be written before close, which releases the document's pages, even when
        // the write fails.
        try { FileOutputStream(file).use { doc.writeTo(it) } } finally { doc.close() }
        return file
    }

    // ---- shared helpers ----
    private fun List<Double>.averageOrNull() = if (isEmpty()) null else average()
    /**
     * Places a day's value at local noon so it sits in the middle of that day on the chart axis.
     */
    private fun noon(d: LocalDate) = d.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
}
