/*
 * Runs the pairing wizard against the watch. One test goes through to the end and checks what the
 * phone and the watch each keep afterwards. The other has the watch refuse the association keys
 * and checks which setup item the failure is pinned on.
 */
package com.pelmelio.app.core

import com.pelmelio.app.WatchTest
import com.pelmelio.app.pair.PairController
import com.pelmelio.app.pair.PairMachine
import com.pelmelio.app.pair.PairStep
import com.pelmelio.app.pair.Problem
import com.pelmelio.app.pair.SetupItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest : WatchTest() {
    @Test fun `a first run pairs and sets up the watch`() {
        // Queued before pairing, so it can reach the store only through the sync that pairing ends
        // with.
        watch.readings += standin.watch.StandInWatch.Reading(System.currentTimeMillis() / 1000 - 600, "heart_rate", 64.0)
        val c = pair()
        assertEquals(PairStep.DONE, c.state.value.step)
        assertTrue(watch.setupDone)
        assertEquals("OK: the watch proved it knows this phone's secret", m.lastHandshake.value)
        assertEquals(watch.address, m.prefs.watchMac)
        assertEquals(watch.accountId, m.secrets.get(watch.address)!!.accountId)
        assertTrue(watch.settings.containsKey("TRACKER_USER_SET") && watch.settings.containsKey("SCREEN_LIST_SET"))
        assertEquals(64.0, m.store.latest("heart_rate")!!.value, 0.0)
        c.close()
    }

    @Test fun `a watch that refuses our keys fails setup at the keys step`() {
        // Refusing this one request must make setup fail, and failedItem must map that failure to
        // the KEYS item.
        watch.refuse += "ASSOCIATION_KEYS_SET"
        val c = PairController(m, permissions = true, bluetoothOn = true)
        // The same steps as pair(), done by hand so the test can stop at the failure instead of
        // waiting for every item to finish.
        c.next(); c.next(); c.setProfile(profile); c.next()
        until { c.state.value.candidates.isNotEmpty() }
        c.select(watch.address); c.next()
        until { watch.shownCode != null && c.state.value.step == PairStep.CODE }
        c.typeCode(watch.shownCode!!)
        until { c.state.value.problem == Problem.SETUP_FAILED }
        assertEquals(SetupItem.KEYS, PairMachine.failedItem(c.state.value))
        c.close()
    }
}
