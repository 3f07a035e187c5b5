/*
 * Drives the app's tabs end to end under Robolectric. Each test gives the watch its readings,
 * pairs it through the inherited wizard helper, starts the host, then taps and waits on screen
 * text. Assertions check both what is shown and what the manager stored, so one test covers watch,
 * store and screen together. The default time zone is moved before each test and put back after
 * it, because Today and the check-in depend on the local hour.
 */
package com.pelmelio.app

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createComposeRule
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pelmelio.host.AppDriver
import standin.watch.StandInWatch.Reading

/** The tabs and their detail screens, through the host with a paired stand-in watch. */
@RunWith(RobolectricTestRunner::class)
class TabsTest : WatchTest() {
    @get:Rule val compose = createComposeRule()
    private lateinit var d: AppDriver
    /**
     * Epoch seconds, read afresh on every access, so readings built later in a test are stamped
     * later.
     */
    private val now get() = System.currentTimeMillis() / 1000
    /**
     * Captured when the instance is built, before atNoon moves the default zone, so restoreZone
     * can put the real zone back.
     */
    private val zone = TimeZone.getDefault()

    // Today holds only today's readings and the check-in asks between 9:00 and 20:00, so the zone puts now at noon.
    @Before fun atNoon() = TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).hour)))
    /**
     * Undoes atNoon. That hook sets the offset to 12 minus the UTC hour, so at 15:xx UTC the zone
     * is UTC−3 and local time reads 12:xx.
     */
    @After fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Pairing closes its controller before the host starts, and every test begins only once
     * "Readiness" is on screen.
     */
    private fun open() { pair().close(); d = AppDriver(compose).start(); d.waitFor("Readiness") }

    @Test fun `a synced day shows on Today, a pull brings new readings, and a tile opens its chart`() {
        // The two heart rates are 15 and 10 minutes old, so 67 is the latest reading and 67–71 is
        // the range the chart must show.
        watch.readings += listOf(Reading(now - 900, "heart_rate", 71.0), Reading(now - 600, "heart_rate", 67.0), Reading(now - 600, "steps", 1234.0))
        open()
        assertTrue("1234" in d.screen())
        // Added after the first sync, so only the pull can bring it in, making steps read 1234 +
        // 766 = 2000.
        watch.readings += Reading(now - 300, "steps", 766.0)
        d.pull()
        d.waitFor("2000")
        d.tap("Heart rate")
        d.waitFor("Latest")
        assertTrue("67 bpm" in d.screen())
        assertTrue("67–71" in d.screen())
    }

    @Test fun `Today's distance and weight follow the chosen units`() {
        // 3218.688 m is exactly 2 × 1609.344 m, so it shows as 2.0 mi, and it rounds to 3.2 km in
        // metric.
        watch.readings += listOf(Reading(now - 600, "steps", 2000.0), Reading(now - 600, "distance_m", 3218.688))
        open()
        m.logWeight(61.9, now)
        d.tap("Watch"); d.tap("US")
        d.tap("Today")
        d.waitFor("2.0 mi")
        // 61.9 kg is about 136.47 lb, which shows as 136.5.
        assertTrue("136.5" in d.screen() && "lb" in d.screen())
        d.tap("Watch"); d.tap("Metric")
        d.tap("Today")
        d.waitFor("3.2 km")
        assertTrue("61.9" in d.screen() && "lb" !in d.screen())
    }

    @Test fun `the check-in, switched on in Family, asks "Are you OK?" after hours without movement`() {
        watch.readings += listOf(Reading(now - 6 * 3600, "steps", 300.0), Reading(now - 600, "heart_rate", 64.0))
        open()
        d.tap("Family")
        d.tap("\"Are you OK?\" check-in")
        // Recorded only after the check-in is switched on, so this reading arrives while the
        // check-in is active.
        watch.record(Reading(now - 60, "heart_rate", 66.0))
        d.waitFor("No movement for 4 h")
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(nm.activeNotifications.any { it.notification.extras.getString(Notification.EXTRA_TITLE) == "Are you OK?" })
        // The last buzz the watch received must equal this exact triple.
        assertEquals(Triple(1000L, 500L, 3L), watch.vibrations.last())
    }

    @Test fun `a live ECG's recording opens in the viewer`() {
        open()
        // 74 is the heart rate the viewer must show. Its "3 s" is the 900 samples divided by the
        // 300 passed here, and the samples form a repeating ramp in steps of 15.
        watch.measureEcg(IntArray(900) { (it % 60) * 15 }, 300, 74, 9)
        d.waitFor("ECG finished")
        d.tap("Done")
        d.tap("ECG")
        d.waitFor("Normal")
        d.tap("Normal")
        d.waitFor("Length")
        assertTrue("74 bpm" in d.screen() && "3 s" in d.screen())
    }

    @Test fun `set time from the Watch tab reaches the watch`() {
        open()
        val before = watch.timeSets
        d.tap("Watch")
        d.tap("Set the time")
        d.waitFor("Time sent to the watch.")
        // Exactly one time-set reaches the watch per tap.
        assertEquals(before + 1, watch.timeSets)
    }

    @Test fun `a weight logged shows with its trend`() {
        open()
        d.tap("Weight")
        d.waitFor("Log your first weigh-in")
        d.tap("Weight (kg)")
        d.type("72.4")
        d.tap("Log")
        d.waitFor("72.4 kg")
        // The typed value reaches the store as weight_kg, compared within 1e-9.
        assertEquals(72.4, m.store.latest("weight_kg")!!.value, 1e-9)
        assertTrue("Day-to-day jumps" in d.screen())
    }
}
