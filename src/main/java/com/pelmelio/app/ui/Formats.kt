package com.pelmelio.app.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formatters are immutable and thread-safe, so one instance is shared. Day and month names follow
 * the default locale.
 */
private val clockFmt = DateTimeFormatter.ofPattern("HH:mm")
private val dateTimeFmt = DateTimeFormatter.ofPattern("EEE d MMM, HH:mm")

/**
 * Takes epoch seconds, not milliseconds, and renders in the phone's current zone.
 */
private fun local(utc: Long) = Instant.ofEpochSecond(utc).atZone(ZoneId.systemDefault())

/** Local clock time, e.g. "23:40". */
fun hm(utc: Long): String = clockFmt.format(local(utc))

/** Date and time, e.g. "Tue 3 Mar, 07:15"; the date is the part before the comma. */
fun fmtTime(utc: Long): String = dateTimeFmt.format(local(utc))

/** A duration, e.g. "7 h 02 min" or "45 min". */
fun dur(seconds: Long): String =
    if (seconds >= 3600) "${seconds / 3600} h ${"%02d".format((seconds % 3600) / 60)} min" else "${seconds / 60} min"

/** A temperature in the user's unit, e.g. "36.6 °C" or "97.9 °F"; the number comes first. */
fun tempText(celsius: Double, fahrenheit: Boolean): String =
    if (fahrenheit) "%.1f °F".format(celsius * 9 / 5 + 32) else "%.1f °C".format(celsius)

/**
 * How long ago an epoch-second timestamp was, e.g. "3 h ago".
 */
fun ago(utc: Long): String {
    val now = Instant.now().epochSecond
    // Difference in seconds; a timestamp in the future gives a negative value and falls into "just
    // now".
    val s = now - utc
    return when {
        // 89 s shows "just now", and 90 s shows "1 min ago".
        s < 90 -> "just now"
        // Integer division truncates: 150 s shows "2 min ago", 3599 s shows "59 min ago".
        s < 3600 -> "${s / 60} min ago"
        // 7199 s shows "1 h ago"; from 86400 s on the count is in whole days.
        s < 86400 -> "${s / 3600} h ago"
        else -> "${s / 86400} d ago"
    }
}
