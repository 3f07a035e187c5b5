package com.pelmelio.app.core

import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.WatchConnection
import com.pelmelio.app.data.Prefs
import com.pelmelio.wpp.Message
import com.pelmelio.wpp.Setup
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WatchManager(
    val prefs: Prefs,
) {
    private var conn: WatchConnection? = null
    private var session: WatchSession? = null
    private val opLock = Mutex()
    private val log = MutableStateFlow<List<String>>(emptyList())
    val probe = MutableStateFlow<WatchSession.ProbeResult?>(null)
    private val needsManualUnpair = MutableStateFlow(false)

    // -- connect / probe / enrol / setup -------------------------------------

    /** First-time onboarding: enrol as the watch's owner, then verify + set up. */
    suspend fun enrolAndSetup(profile: Setup.Profile): Boolean {
        prefs.setProfile(profile)
        // A null from op means enrolment failed; the profile saved above is kept.
        op("enrolling") { s ->
            // reuse the known probe result, else probe now
            val identity = probe.value ?: s.probe()
            s.enrol(identity)
            prefs.setWatchMac(identity.wppMac)
        } ?: return false

        // Reconnect on a fresh link and check that the challenge now authenticates.
        val dev = conn?.device
        // Closing the first link before reopening matters: the authenticated flag is read from the
        // probe run by open() on a fresh connection, not from the enrolment link.
        disconnect()
        delay(2000)

        var ready = false
        dev?.let { d ->
            ready = opLock.withLock {
                try {
                    open(d)
                    probe.value?.authenticated == true
                } catch (e: Throwable) {
                    log("reconnect on the setup bond failed: ${e.message}")
                    false
                }
            }
        }

        if (!ready) {
            disconnect()
            // Remove the bond so the next connect pairs fresh and the watch shows a
            // new code; if that fails, the user has to forget the watch by hand.
            if (dev != null && !WatchConnection.removeBond(dev)) {
                needsManualUnpair.value = true
                log("!! forget the watch in Bluetooth settings, then tap Connect: a new code will appear on the watch")
                return false
            }
            // Clearing the saved address keeps the next op from reusing the old link, so it has to
            // bond again.
            prefs.setLastAddress(null) // force a fresh link to bond from zero
            delay(3000)
            log("bonding again: a new code will appear on the watch")
            // op returns null when it fails, so the result is compared with true and a failure
            // counts as not ready.
            ready = op("verifying") { probe.value?.authenticated == true } == true
        }
        if (!ready) {
            log("!! enrolled, but the challenge did not pass")
            return false
        }
        log("== enrolment verified")
        // SETUP_OK is sent only after runSetup, once the challenge has passed.
        runSetup()
        // send SETUP_OK to finish setup on the watch
        op("finishing setup") { it.send(Message(schema.cmd("SETUP_OK"))) }
        return true
    }

}
