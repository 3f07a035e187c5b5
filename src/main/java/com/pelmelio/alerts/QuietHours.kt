package com.pelmelio.alerts

import java.time.LocalTime

/**
 * With start equal to end the window is empty, since t >= start && t < end can never hold;
 * 22:00–06:00 contains 23:30 and 05:59 but not 06:00.
 */
data class QuietHours(val start: LocalTime, val end: LocalTime) {
    /** True if the time falls inside the quiet window (wraps midnight). */
    fun contains(t: LocalTime): Boolean =
        if (start <= end) t >= start && t < end else t >= start || t < end
}
