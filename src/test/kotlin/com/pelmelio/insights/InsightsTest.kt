/*
 * Unit-tests the pure insight models with fixed inputs: readiness scoring and insight texts,
 * illness detection over recent days, weight trend and tips, streak counting, and journal tag
 * effects. Dates and zones are passed in explicitly, so results do not depend on when the test
 * runs.
 */
package com.pelmelio.insights

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InsightsTest {
    @Test fun `readiness weighs what is present and names the weakest part`() {
        // With every vital missing and only 2 baseline days, there is no score.
        assertNull(ReadinessModel.readiness(DayVitals(null, hrv = null, hrvBaseline = null, restingHr = null, restingHrBaseline = null, tempDev = null, baselineDays = 2)).score)
        // Every vital equals its baseline, and only sleep (4 h) is off, so it is the weakest part.
        val v = DayVitals(asleepH = 4.0, hrv = 50.0, hrvBaseline = 50.0, restingHr = 60.0, restingHrBaseline = 60.0, tempDev = 0.0, baselineDays = 10)
        val r = ReadinessModel.readiness(v)
        // The score 65 maps to the label "Steady", and the reason names short sleep.
        assertEquals(65, r.score)
        assertEquals("Steady", r.label)
        assertTrue(r.reason.startsWith("Short sleep"))
        // HRV 30 against a baseline of 50, 4 h of sleep and a night SpO2 minimum of 88 each
        // produce their own insight text.
        assertTrue(ReadinessModel.insights(v.copy(hrv = 30.0, spo2NightMin = 88.0)).map { it.text }.let { t ->
            t.any { it.startsWith("HRV is lower") } && t.any { it.startsWith("You slept under 6") } && t.any { it.startsWith("Overnight SpO2") }
        })
    }

    @Test fun `illness needs a strong day or two mild days`() {
        // One mild day alone flags nothing; adding a second day makes check return a message.
        assertNull(IllnessModel.check(listOf(IllnessModel.Day(0.4, 3.5, null))))
        assertNotNull(IllnessModel.check(listOf(IllnessModel.Day(0.4, 3.5, null), IllnessModel.Day(0.3, 1.0, 0.8))))
        // A single day with 0.6 as its first value is enough, and the message quotes it as
        // "temperature +0.6".
        assertTrue(IllnessModel.check(listOf(IllnessModel.Day(0.6, 5.0, null)))!!.contains("temperature +0.6"))
    }

    @Test fun `weight trend runs to today and tells the pace`() {
        val zone = ZoneOffset.UTC
        val start = LocalDate.of(2026, 1, 1)
        // 21 daily weigh-ins at 07:00 UTC, falling 0.1 kg a day from 80.0 to 78.0, i.e. 0.7 kg a
        // week.
        val entries = (0 until 21).map { WeighIn(start.plusDays(it.toLong()).atTime(7, 0).toEpochSecond(zone), 80.0 - it * 0.1) }
        // Today is 24 days after the first entry, so trendLine has 25 points, one per day from
        // start through today inclusive, beyond the last weigh-in.
        val today = start.plusDays(24)
        // At 180 cm, the latest 78.0 kg gives a BMI of 78.0 / 1.8² ≈ 24.1, which falls in the
        // healthy range; the goal is 75 kg.
        val a = WeightInsights.analyse(entries, 180, 75.0, zone, today)
        assertEquals(25, a.trendLine.size)
        assertTrue(a.ratePerWeek!! < 0)
        assertEquals("in the healthy range", a.bmiLabel)
        assertNotNull(a.goalDate)
        assertTrue(WeightInsights.tips(a, 75.0, false).first().startsWith("You're losing"))
        // With no entries, height or goal, the only tip asks for a first weigh-in.
        assertTrue(WeightInsights.tips(WeightInsights.analyse(emptyList(), null, null, zone, today), null, false).single().startsWith("Log your first"))
    }

    @Test fun `streaks count back from today or yesterday`() {
        val t = LocalDate.of(2026, 5, 10)
        // Today is false, the two days before are true, t−3 is missing, and t−4 to t−6 are true.
        val days = mapOf(t.minusDays(1) to true, t.minusDays(2) to true, t.minusDays(4) to true, t.minusDays(5) to true, t.minusDays(6) to true, t to false)
        // Today is false, so the current streak counts back from yesterday and stops at the gap:
        // 2. The best run is the three days t−4 to t−6.
        assertEquals(2, Streaks.current(days, t))
        assertEquals(3, Streaks.best(days))
    }

    @Test fun `journal effects compare tagged and untagged days`() {
        val base = LocalDate.of(2026, 2, 1)
        // Days 0–3 sleep 6.5 h with HRV 40, days 4–7 sleep 7.5 h with HRV 50; the third value is
        // 60 on every day.
        val outcomes = (0 until 8).map { i -> JournalInsights.Outcome(base.plusDays(i.toLong()), if (i < 4) 6.5 else 7.5, if (i < 4) 40.0 else 50.0, 60.0) }
        val tagged = mapOf("alcohol" to (0 until 4).map { base.plusDays(it.toLong()) }.toSet())
        // Tagged days average HRV 40 against 50 untagged, 20 % lower, and sleep 6.5 h against 7.5
        // h, 60 min less.
        assertEquals(listOf("🍷 After alcohol, your HRV is 20 % lower and you sleep 60 min less."), JournalInsights.effects(tagged, outcomes))
        // A single tagged day yields no effect sentence.
        assertTrue(JournalInsights.effects(mapOf("alcohol" to setOf(base)), outcomes).isEmpty())
    }
}
