package com.pelmelio.insights

import java.time.LocalDate

/**
 * Calendar-day streak math, timezone-agnostic — [days] maps a local date → "was there
 * activity/log that day". Pass dates in whatever zone the caller uses and [today] = current
 * date.
 */
object Streaks {
    /** Consecutive days ending today (today counts if it has activity, else the streak starts at yesterday). */
    fun current(days: Map<LocalDate, Boolean>, today: LocalDate): Int {
        // A day with no entry or false today keeps the streak alive from yesterday, so the count
        // won't drop to zero before today's activity is logged.
        var d = if (days[today] == true) today else today.minusDays(1)
        var n = 0
        while (days[d] == true) { n++; d = d.minusDays(1) }
        return n
    }

    /** Longest run of consecutive days-with-activity anywhere in [days]. */
    fun best(days: Map<LocalDate, Boolean>): Int {
        var best = 0
        var run = 0
        var prev: LocalDate? = null
        for ((d, had) in days.toSortedMap()) {
            // A gap in dates or a false entry resets the run. For example, true on the 1st, 2nd
            // and 4th gives runs 1, 2, 1, so best is 2.
            run = if (had) (if (prev != null && d == prev.plusDays(1) && run > 0) run + 1 else 1) else 0
            if (run > best) best = run
            prev = d
        }
        return best
    }
}
