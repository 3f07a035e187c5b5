package com.pelmelio.insights

import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Find links between tagged days and biometrics: "After alcohol, you
 * sleep 30 min less and your HRV is 12 % lower."
 *
 * Pure logic: takes [Outcome] rows and the tagged days and finds the
 * effects.
 */
object JournalInsights {

    data class Tag(val id: String, val label: String, val emoji: String)

    data class Outcome(
        val day: LocalDate,
        val asleepH: Double?,
        val hrv: Double?,
        val rhr: Double?,
    )

    /** Built-in journal tags. */
    val TAGS = listOf(
        Tag("alcohol", "Alcohol", "🍷"),
        Tag("caffeine_late", "Caffeine after 2 pm", "☕"),
        Tag("late_meal", "Late meal", "🍽"),
        Tag("hard_workout", "Hard workout", "🏋"),
        Tag("stress", "Stressful day", "😣"),
        Tag("sick", "Feeling sick", "🤒"),
        Tag("travel", "Travel", "✈"),
        Tag("screens_late", "Screens in bed", "📱"),
        Tag("nap", "Nap", "😴"),
        Tag("meditation", "Meditation", "🧘"),
    )

    /**
     * @param tagged tagId -> set of days carrying the tag
     * @param outcomes one Outcome per day in a span covering the tag days
     *   AND the comparison days; missing biometrics are nulls
     * @return finished sentences; empty when nothing is worth saying
     */
    fun effects(tagged: Map<String, Set<LocalDate>>, outcomes: List<Outcome>): List<String> {
        val out = mutableListOf<String>()
        TAGS.forEach { tag ->
            val withDays = tagged[tag.id] ?: return@forEach
            val with = outcomes.filter { it.day in withDays }
            val without = outcomes.filter { it.day !in withDays }
            if (with.size < 3 || without.size < 3) return@forEach
            val parts = mutableListOf<Pair<Double, String>>() // |effect size| -> phrase
            fun compare(get: (Outcome) -> Double?, unit: String, asPct: Boolean = false) {
                // Each side needs at least three non-null values for this metric; fewer and the
                // metric is skipped, though the day counts above already passed.
                val a = with.mapNotNull { get(it) }.takeIf { it.size >= 3 } ?: return
                val b = without.mapNotNull { get(it) }.takeIf { it.size >= 3 } ?: return
                val ma = a.average(); val mb = b.average()
                val diff = ma - mb
                // a relative change needs a positive reference
                if (asPct && !(mb > 0.0)) return
                // Sleep phrases also rank by this value, so keep it computed for both modes.
                // Example: 6.5 h tagged vs 7.0 h untagged gives diff -0.5, rel ≈ 0.071, shown as
                // "30 min less".
                val rel = abs(diff) / mb
                // Sleep needs a gap of at least 0.25 h (15 min); HRV needs at least 10 % relative
                // change.
                val threshold = if (asPct) rel >= 0.10 else abs(diff) >= 0.25
                if (!threshold) return
                val phrase = if (asPct) "$unit ${(rel * 100).roundToInt()} % ${if (diff < 0) "lower" else "higher"}"
                             else "$unit ${(abs(diff) * 60).roundToInt()} min ${if (diff < 0) "less" else "more"}"
                parts += rel to phrase
            }
            compare({ it.asleepH }, "you sleep", asPct = false)
            compare({ it.hrv }, "your HRV is", asPct = true)
            // RHR: report the bpm gap, phrase by direction
            val rw = with.mapNotNull { it.rhr }
            val ro = without.mapNotNull { it.rhr }
            if (rw.size >= 3 && ro.size >= 3) {
                val gap = rw.average() - ro.average()
                // This value is only used to rank the phrase against the others. A 3 bpm gap on a
                // 60 bpm reference ranks as 0.05.
                val rel = abs(gap) / ro.average()
                if (abs(gap) >= 2.0)
                    parts += rel to "your resting heart rate is ${abs(gap).roundToInt()} bpm ${if (gap > 0) "higher" else "lower"}"
            }
            if (parts.isNotEmpty()) {
                // Phrases are ranked by relative change, and at most the two largest are kept. A
                // 0.071 sleep change therefore loses to a 0.12 HRV change.
                val top = parts.sortedByDescending { it.first }.take(2).joinToString(" and ") { it.second }
                out += "${tag.emoji} After ${tag.label.lowercase()}, $top."
            }
        }
        return out
    }
}
