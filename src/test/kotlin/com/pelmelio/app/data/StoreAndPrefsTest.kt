/*
 * Exercises the SQLite health store and the preferences on the Robolectric application, with no
 * watch or manager involved. The store test touches each table once: samples with deduplication
 * and upload marks, battery, alerts, ECG, walks with points, and key-value pairs. The prefs test
 * round-trips the profile, rules and battery state directly, then again through export and import.
 */
package com.pelmelio.app.data

import org.robolectric.RuntimeEnvironment
import com.pelmelio.alerts.Alert
import com.pelmelio.alerts.BatteryReading
import com.pelmelio.alerts.BatteryState
import com.pelmelio.alerts.Rule
import com.pelmelio.alerts.Severity
import com.pelmelio.wpp.Setup
import com.pelmelio.wpp.Sync
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreAndPrefsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test fun `the store keeps samples once, with their extras, and the rest of its tables`() {
        val store = SqliteHealthStore(context)
        val hr = Sync.Sample(100, 60, "heart_rate", 61.0, mapOf("quality" to 2.0))
        // addSamples returns how many rows were new: two here, and none when hr is added again.
        assertEquals(2, store.addSamples(listOf(hr, Sync.Sample(160, 60, "heart_rate", 63.0))))
        assertEquals(0, store.addSamples(listOf(hr)))
        // Equality covers hr's extras map, so the quality extra must come back as stored.
        assertEquals(listOf(hr, Sync.Sample(160, 60, "heart_rate", 63.0)), store.samples("heart_rate", 0))
        // latest goes by utc, so 160 wins over 100.
        assertEquals(160L, store.latest("heart_rate")!!.utc)
        val pending = store.samplesNotUploaded()
        // Marking the first pending id leaves one of the two samples pending.
        store.markUploaded(pending.map { it.first }.take(1))
        assertEquals(1, store.samplesNotUploaded().size)

        store.addBattery(BatteryReading(55, 2, 3900, 1000))
        assertEquals(55, store.lastBattery()!!.percent)
        store.addAlert(Alert("me", "fever", 2000, Severity.URGENT, "Temperature 38.4", 38.4))
        assertEquals(Severity.URGENT, store.alerts().single().severity)
        val id = store.addEcg(EcgRecording(0, 3000, 300, intArrayOf(1, -2, 300), "Normal", 70.0, true))
        assertArrayEquals(intArrayOf(1, -2, 300), store.ecg(id)!!.samples)
        val walk = store.addWalk(Walk(0, 10, 20, 1200.0, 900, 1500, 3.0, 0.0))
        store.addWalkPoints(walk, listOf(WalkPoint(10, 52.1, 4.3, null, 5f, 1.2f, 0)))
        assertEquals(52.1, store.walkPoints(walk).single().lat, 0.0)
        // After the delete, walk(id) returns null.
        store.deleteWalk(walk)
        assertNull(store.walk(walk))
        store.putKv("k", "v")
        assertEquals("v", store.getKv("k"))
    }

    @Test fun `prefs keep the profile, rules and battery state, and export and import them`() {
        val prefs = Prefs(context)
        val p = Setup.Profile("Ana", 100, 1, 170, 65000, fahrenheit = true)
        prefs.profile = p
        assertEquals(p, prefs.profile)
        val rules = prefs.rules.copy(rules = listOf(Rule.Above("fever", "body_temperature", 37.5)))
        prefs.rules = rules
        // stored rules keep their settings and the missing defaults come back
        assertEquals(37.5, (prefs.rules.rules.first { it.id == "fever" } as Rule.Above).threshold, 0.0)
        // nodata was not in the saved list, so it must be a default put back on read.
        assertTrue(prefs.rules.rules.any { it.id == "nodata" })
        val st = BatteryState(BatteryReading(9, 1, 3600, 5), setOf(20, 10), lowStateNotified = true)
        prefs.batteryState = st
        assertEquals(st, prefs.batteryState)

        val saved = prefs.exportJson()
        prefs.profile = null
        prefs.lastSeenBuild = 5
        // Import brings back the profile and battery state. It also overwrites lastSeenBuild, so
        // the 5 set after the export does not remain.
        prefs.importJson(saved)
        assertEquals(p, prefs.profile)
        assertEquals(st, prefs.batteryState)
        assertTrue(prefs.lastSeenBuild != 5)
    }
}
