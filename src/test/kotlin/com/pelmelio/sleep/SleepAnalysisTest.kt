/*
 * Checks that SleepAnalysis turns timed sleep-level samples into nights: awake edges trimmed,
 * per-stage totals, wake-ups, latency and average heart rate over the night. It also checks the
 * per-date trend of hours asleep that it derives from those nights.
 */
package com.pelmelio.sleep

import com.pelmelio.wpp.Sync
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class SleepAnalysisTest {
    /**
     * Levels as this test uses them: 0 awake, 1 light, 2 deep, 3 REM, each sample 600 s unless dur
     * is given.
     */
    private fun level(t: Long, l: Int, dur: Long = 600) = Sync.Sample(t, dur, "sleep_level", l.toDouble())

    @Test fun `level samples become a night with trimmed edges, stage totals and wake-ups`() {
        val t0 = 1_700_000_000L
        // awake, 2 h light, 10 min awake, 1 h deep, 30 min rem, awake; then a short nap far later
        val samples = listOf(level(t0, 0)) +
            (0 until 12).map { level(t0 + 600 + it * 600L, 1) } +
            level(t0 + 600 + 12 * 600L, 0) +
            (0 until 6).map { level(t0 + 600 + 13 * 600L + it * 600, 2) } +
            (0 until 3).map { level(t0 + 600 + 19 * 600L + it * 600, 3) } +
            level(t0 + 600 + 22 * 600L, 0) +
            level(t0 + 20 * 3600, 1) +
            Sync.Sample(t0 + 3600, 0, "heart_rate", 50.0) + Sync.Sample(t0 + 7200, 0, "heart_rate", 54.0)
        // The lone light sample 20 h later produces no second night and does not extend this one.
        val nights = SleepAnalysis.nights(samples)
        assertEquals(1, nights.size)
        val n = nights.single()
        // The leading awake sample is trimmed, so the night starts at t0 + 600; it ends where the
        // trailing awake sample begins, t0 + 600 + 13 200.
        assertEquals(t0 + 600, n.start)
        assertEquals(t0 + 600 + 22 * 600L, n.end)
        // 12 × 600 s light, 6 × 600 s deep, 3 × 600 s REM.
        assertEquals(7200L, n.totals[Stage.LIGHT])
        assertEquals(3600L, n.totals[Stage.DEEP])
        assertEquals(1800L, n.totals[Stage.REM])
        // The single awake sample between light and deep counts as the one wake-up.
        assertEquals(1, n.wakeUps)
        // Latency equals the 600 s of the trimmed leading awake sample.
        assertEquals(600L, n.latencyS)
        // The heart-rate samples at t0 + 3600 and t0 + 7200 fall within the night and average (50
        // + 54) / 2 = 52.
        assertEquals(52.0, n.hrAvg!!, 0.0)
        // The trend is keyed by the night's end date in the given zone; 7200 + 3600 + 1800 s = 3.5
        // h, without the awake span.
        assertEquals(listOf(java.time.Instant.ofEpochSecond(n.end).atZone(ZoneOffset.UTC).toLocalDate() to 3.5),
            SleepAnalysis.trend(nights, ZoneOffset.UTC))
    }
}
