/*
 * Checks values derived across a day. The night summary and readiness insights come from stored
 * sleep and overnight SpO2 samples. The fitness estimate comes from the profile's age, heart rate
 * and a walk. Samples are written straight into the store, with no watch sync.
 */
package com.pelmelio.app.core

import com.pelmelio.app.WatchTest
import com.pelmelio.app.data.Walk
import com.pelmelio.insights.ReadinessModel
import com.pelmelio.wpp.Sync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DayDataTest : WatchTest() {
    @Test fun `a day's night carries its overnight SpO2 into the readiness insights`() {
        val night = 1_700_000_000L
        // Twelve 600 s sleep samples cover two hours from night. Both SpO2 readings fall inside
        // that span, and the lower one, 88, must be the minimum.
        m.store.addSamples((0 until 12).map { Sync.Sample(night + it * 600L, 600, "sleep_level", 1.0) } +
            Sync.Sample(night + 3000, 0, "spo2_night", 88.0) + Sync.Sample(night + 4000, 0, "spo2_night", 94.0))
        // The window opens at night+3600, after the 88 reading at night+3000, so the night must
        // reach back before the window's start.
        val day = DayData.load(m, night + 3600, night + 86_400)
        assertEquals(88.0, day.night!!.spo2Min!!, 0.0)
        val v = vitalsFor(m, night + 3600, night + 86_400, day)
        assertTrue(ReadinessModel.insights(v).any { it.text.startsWith("Overnight SpO2 dipped to 88") })
    }

    @Test fun `the fitness estimate takes the age in whole years`() {
        // 40 years old tomorrow
        m.prefs.profile = profile.copy(birthUtc = java.time.LocalDate.now().plusDays(1).minusYears(40).atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond())
        val t = System.currentTimeMillis() / 1000 - 3600
        // The twenty 60 bpm samples come before the walk, and the two 100 bpm samples fall inside
        // its t to t+900.
        m.store.addSamples((1..20).map { Sync.Sample(t - it * 60L, 60, "heart_rate", 60.0) } +
            Sync.Sample(t + 300, 60, "heart_rate", 100.0) + Sync.Sample(t + 600, 60, "heart_rate", 100.0))
        m.store.addWalk(Walk(0, t, t + 900, 1260.0, 900, 1500, 3.0, 0.0))
        // 1.4 m/s at age 39: 11.9 × (208 − 0.7 × 39 − 60) / (100 − 60)
        assertEquals(35.908, m.fitnessEstimate()!!.first, 0.001)
    }
}
