/*
 * Unit tests for the alert rules, the battery drain estimate and the battery threshold monitor,
 * all run on plain samples and readings. Times are built from a fixed UTC midnight, so rule
 * windows and quiet hours fall at the hours written in the tests.
 */
package com.pelmelio.alerts

import com.pelmelio.wpp.Sync
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AlertsTest {
    /**
     * UTC as the rules' zone makes local hours equal to offsets from day.
     */
    private val utc = ZoneOffset.UTC
    /**
     * Midnight UTC of the test day, in epoch seconds.
     */
    private val day = Instant.parse("2026-03-02T00:00:00Z").epochSecond

    @Test fun `rules fire on sustained runs, and quiet hours soften all but urgent alerts`() {
        val rules = AlertEngine.defaults("me").copy(zone = utc)
        val night = day + 2 * 3600 // 02:00, inside 22:00-07:00
        // Eleven samples at 135 one minute apart, spanning ten minutes.
        val hr = (0..10).map { Sync.Sample(night + it * 60L, 60, "heart_rate", 135.0) }
        val fever = Sync.Sample(night + 600, 0, "body_temperature", 38.4)
        // Evaluated at 02:11:40, after the heart-rate run and the fever sample.
        val alerts = AlertEngine.evaluate(rules, hr + fever, Instant.ofEpochSecond(night + 700), battery = 50)
        val byId = alerts.associateBy { it.ruleId }
        assertEquals(setOf("hr_high", "fever"), byId.keys)
        // The heart-rate alert is softened to INFO inside quiet hours, while fever stays URGENT.
        assertEquals(Severity.INFO, byId.getValue("hr_high").severity)
        assertEquals(Severity.URGENT, byId.getValue("fever").severity)
        // a run broken before ten minutes fires nothing
        val broken = hr.take(5) + Sync.Sample(night + 300, 60, "heart_rate", 80.0) + hr.drop(6).take(3)
        // A sample at 80 replaces the sixth reading, which cuts the run short.
        assertTrue(AlertEngine.evaluate(rules, broken, Instant.ofEpochSecond(night + 700)).none { it.ruleId == "hr_high" })
    }

    @Test fun `no data, low battery, ECG and inactivity in their windows`() {
        val rules = PersonRules("me", listOf(Rule.NoData(hours = 12), Rule.BatteryLow(percent = 15), Rule.EcgNotNormal(),
            Rule.Inactive(hours = 4, fromHour = 9, toHour = 20)), QuietHours(LocalTime.of(22, 0), LocalTime.of(7, 0)), utc)
        val noon = Instant.ofEpochSecond(day + 12 * 3600)
        val ecg = Sync.Sample(day + 3600, 0, "ecg_classification", 3.0)
        // Last activity at 07:00 with a 4-hour limit, evaluated at noon inside the 09-20 window.
        val a = AlertEngine.evaluate(rules, listOf(ecg), noon, battery = 10, lastActiveUtc = day + 7 * 3600)
        assertEquals(setOf("ecg", "battery", "inactive"), a.map { it.ruleId }.toSet())
        // The inactivity alert is stamped when the limit ran out: 07:00 plus 4 h is 11:00.
        assertEquals(day + 11 * 3600, a.single { it.ruleId == "inactive" }.utc)
        // the ECG alert is stamped at 01:00, in quiet hours
        assertEquals(Severity.INFO, a.single { it.ruleId == "ecg" }.severity)
        val later = Instant.ofEpochSecond(day + 14 * 3600)
        // At 14:00 the only sample is about 14 hours old, past the 12-hour no-data limit. With
        // battery at 90 no battery alert joins it.
        assertEquals(listOf("nodata"), AlertEngine.evaluate(rules, listOf(Sync.Sample(day + 1, 0, "ecg_classification", 9.0)), later, battery = 90).map { it.ruleId })
        // outside the inactivity window nothing fires
        assertTrue(AlertEngine.evaluate(rules, emptyList(), Instant.ofEpochSecond(day + 21 * 3600), lastActiveUtc = day).isEmpty())
    }

    /**
     * Battery reading with the given percent and state at h hours after day.
     */
    private fun r(p: Int, s: Int, h: Double) = BatteryReading(p, s, 3800, day + (h * 3600).toLong())

    @Test fun `battery estimate fits the current discharge only`() {
        val readings = listOf(r(30, BatteryStates.DISCHARGING, 0.0), r(90, BatteryStates.CHARGING, 1.0),
            r(80, BatteryStates.DISCHARGING, 2.0), r(75, BatteryStates.DISCHARGING, 3.0), r(70, BatteryStates.DISCHARGING, 4.0))
        // The charging reading at 1 h cuts off the earlier 30 %. From 80 % at 2 h to 70 % at 4 h
        // gives 10 points over 2 h, or 5 per hour.
        assertEquals(5.0, BatteryEstimate.drainPerHour(readings)!!, 1e-9)
        // 70 % left at 5 per hour gives 14 hours.
        assertEquals(14.0, BatteryEstimate.hoursRemaining(readings)!!, 1e-9)
        // Two discharging readings alone give no estimate.
        assertNull(BatteryEstimate.drainPerHour(readings.takeLast(2)))
    }

    @Test fun `battery monitor fires each threshold once per discharge`() {
        val cfg = BatteryConfig(notifyFull = true, notifyChargingStarted = true)
        var st = BatteryState()
        // Feeds one reading and carries the returned state into the next call.
        fun feed(p: Int, s: Int): List<BatteryEvent> = BatteryMonitor.update(cfg, st, r(p, s, 0.0)).also { st = it.first }.second
        assertTrue(feed(50, BatteryStates.DISCHARGING).isEmpty())
        // Falling from 50 to 8 crosses the 10 % threshold once.
        assertEquals(listOf<BatteryEvent>(BatteryEvent.Low(10, r(8, BatteryStates.DISCHARGING, 0.0), false)), feed(8, BatteryStates.DISCHARGING))
        // Staying below the threshold does not fire it again.
        assertTrue(feed(7, BatteryStates.DISCHARGING).isEmpty())
        assertEquals(1, feed(6, BatteryStates.LOW).count { it is BatteryEvent.LowState })
        // Plugging in fires only ChargingStarted.
        assertTrue(feed(7, BatteryStates.CHARGING).single() is BatteryEvent.ChargingStarted)
        assertTrue(feed(100, BatteryStates.FULL_ON_CHARGER).single() is BatteryEvent.Full)
        // A second full reading fires nothing new.
        assertTrue(feed(100, BatteryStates.FULL_ON_CHARGER).isEmpty())
        // After a charge, a new discharge re-arms the thresholds, so 19 % fires Low again.
        assertTrue(feed(19, BatteryStates.DISCHARGING).single() is BatteryEvent.Low)
    }
}
