/*
 * Starts the app from its start-walk deep link and feeds it location fixes. With fine-location
 * permission, the walk must be recorded, stored with all its points and listed with its distance.
 * Without that permission, the same link opens Walks and records nothing.
 */
package com.pelmelio.app

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pelmelio.host.AppDriver

/** Walks through the host, started from the start-walk deep link, with fixes from the LocationManager. */
@RunWith(RobolectricTestRunner::class)
class WalksTest : WatchTest() {
    @get:Rule val compose = createComposeRule()
    private lateinit var d: AppDriver
    /**
     * A getter, so each start gets a new intent carrying the start-walk action.
     */
    private val deepLink get() = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ACTION, MainActivity.ACTION_START_WALK)


    @Test fun `the deep link records a walk that is listed and shows its distance`() {
        // Granted before the host starts, so the deep link can begin recording at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        pair().close()
        d = AppDriver(compose).start(deepLink)
        d.waitFor("Recording")
        // Each step north is 0.0009° of latitude, about 100 m, so the three fixes span about 200
        // m, shown as 0.20.
        listOf(52.3700, 52.3709, 52.3718).forEach { d.gps(it, 4.9, 70) }
        d.waitFor("0.20")
        d.tap("Stop")
        d.waitFor("Start a walk")
        val walk = m.store.walks().single()
        assertEquals(3, m.store.walkPoints(walk.id).size)
        d.tap("0.20 km")
        d.waitFor("Moving")
        assertTrue("0.20" in d.screen() && "user" in d.screen())
    }

    @Test fun `without location permission the deep link opens Walks and records nothing`() {
        pair().close()
        d = AppDriver(compose).start(deepLink)
        d.waitFor("Start a walk")
        // Runs two more seconds of looper time, so a late start would have had time to record.
        d.settle(2000)
        assertTrue(m.store.walks().isEmpty())
        assertTrue("Recording" !in d.screen())
    }
}
