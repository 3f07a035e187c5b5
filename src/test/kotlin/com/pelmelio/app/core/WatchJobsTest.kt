/*
 * Runs the manager's jobs against a paired watch. The jobs covered are reconnecting, re-pairing
 * after a lost bond or a reset, passkey retry, sync and its watermark, live ECG, settings and
 * units, battery alerts, the notification bridge and diagnostics. Each test drives the manager or
 * the wizard controller directly and steps the main looper with until or call until the expected
 * state is reached. Failures are set up on the watch's side: a drop, a refused request, a
 * forgotten phone, a factory reset or a watch moved away.
 */
package com.pelmelio.app.core

import android.app.NotificationManager
import com.pelmelio.app.WatchTest
import com.pelmelio.app.data.Prefs
import com.pelmelio.app.pair.PairController
import com.pelmelio.app.pair.PairStep
import com.pelmelio.app.pair.Problem
import com.pelmelio.wpp.Setup
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.watch.StandInWatch.Reading

@RunWith(RobolectricTestRunner::class)
class WatchJobsTest : WatchTest() {
    private val now get() = System.currentTimeMillis() / 1000
    /**
     * Flattens each notification to "title | text", so a test can match it as one string.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.extras.getCharSequence("android.title")} | ${it.extras.getCharSequence("android.text")}" }

    @Test fun `a dropped link comes back while the app keeps it alive`() {
        pair().close()
        // Keep-alive is on before the drop and switched off again at the end of the test.
        m.keepAlive = true
        watch.drop()
        // Waiting for IDLE first proves the drop was seen, so reaching CONNECTED afterwards is a
        // real reconnect.
        until { m.state.value == LinkState.IDLE }
        until { m.state.value == LinkState.CONNECTED }
        assertTrue(m.lastHandshake.value.startsWith("OK"))
        m.keepAlive = false
    }

    @Test fun `a lost bond asks for a re-pair, which pairs again without a reset, and forget removes it all`() {
        pair().close()
        watch.forgetPhone()
        // Three connects, each awaited, against a watch that forgot the phone must leave
        // needsRepair set.
        repeat(3) { val j = m.connect(); until { j.isCompleted } }
        assertTrue(m.needsRepair.value)
        val c = PairController(m, permissions = true, bluetoothOn = true)
        // Unlike pair(), a re-pair skips the profile steps and goes straight to the scan.
        c.startRepair()
        until { c.state.value.candidates.isNotEmpty() }
        c.select(watch.address)
        c.next()
        until { watch.shownCode != null }
        c.typeCode(watch.shownCode!!)
        until { c.state.value.step == PairStep.SETUP && c.state.value.items.values.all { it.name == "DONE" } }
        assertFalse(m.needsRepair.value)
        assertTrue(watch.bonded)
        c.close()
        m.forgetWatch()
        assertNull(m.prefs.watchMac)
        assertNull(m.secrets.get(watch.address))
        assertFalse(watch.bonded)
    }

    @Test fun `a reset watch paired again as new clears the re-pair flag`() {
        pair().close()
        // A reset watch also raises needsRepair. Here the flag must clear through a full pair() as
        // a new watch.
        watch.factoryReset()
        repeat(3) { val j = m.connect(); until { j.isCompleted } }
        assertTrue(m.needsRepair.value)
        pair().close()
        assertFalse(m.needsRepair.value)
    }

    @Test fun `a re-pair looks for the chosen watch and leaves another one nearby alone`() {
        pair().close()
        // A second watch at another address. After the first one goes away both are still listed,
        // and choosing the first must end in NOT_FOUND without the other ever showing a code.
        val other = standin.watch.StandInWatch(app, "C0:FF:EE:00:00:02").start()
        watch.away()
        val c = PairController(m, permissions = true, bluetoothOn = true)
        c.startRepair()
        until { c.state.value.candidates.size == 2 }
        c.select(watch.address); c.next()
        until { c.state.value.problem == Problem.NOT_FOUND }
        assertNull(other.shownCode)
        c.close()
    }

    @Test fun `a wrong passkey fails the bond and the code can be typed again`() {
        val c = PairController(m, permissions = true, bluetoothOn = true)
        c.next(); c.next(); c.setProfile(profile); c.next()
        until { c.state.value.candidates.isNotEmpty() }
        c.select(watch.address); c.next()
        until { watch.shownCode != null && c.state.value.step == PairStep.CODE }
        val right = watch.shownCode!!
        // Any six-digit code other than the one shown: 111111, unless that is the right code.
        c.typeCode(if (right == "111111") "222222" else "111111")
        until { c.state.value.problem == Problem.WRONG_CODE }
        assertFalse(watch.bonded)
        c.retry()
        // A retry must start a fresh bond, so the watch shows a new code, different from the
        // rejected one.
        until { watch.shownCode != null && watch.shownCode != right && c.state.value.step == PairStep.CODE }
        c.typeCode(watch.shownCode!!)
        until { c.state.value.step == PairStep.SETUP }
        assertTrue(watch.bonded)
        c.close()
    }

    @Test fun `a sync stores what the watch recorded, and a link that drops mid-sync keeps the watermark`() {
        pair().close()
        val t = now - 3000
        // Seven metrics stamped 50 minutes ago. The test waits on body temperature, and the loop
        // checks the other six.
        watch.record(Reading(t, "steps", 120.0), Reading(t, "distance_m", 90.0), Reading(t, "heart_rate", 71.0),
            Reading(t, "sleep_level", 2.0), Reading(t, "spo2_night", 96.5), Reading(t, "body_temperature", 36.4), Reading(t, "spo2", 97.5))
        until { m.store.latest("body_temperature") != null }
        for ((metric, v) in listOf("steps" to 120.0, "distance_m" to 90.0, "heart_rate" to 71.0, "sleep_level" to 2.0, "spo2_night" to 96.5, "spo2" to 97.5))
            assertEquals(metric, v, m.store.latest(metric)!!.value, 1e-9)
        assertEquals(2, watch.syncs)

        val mark = m.prefs.lastSyncUtc
        watch.readings += Reading(now, "heart_rate", 90.0)
        // The watch drops the link when this request arrives during the sync.
        watch.dropOnRequest = "WAM_VASISTAS_GET"
        call { m.syncNow() }
        // atMs is copied from the actual value, so only the message and the true flag are
        // compared.
        assertEquals(SyncUi.Result("The connection dropped. Pull down to try again.", true, (m.syncUi.value as SyncUi.Result).atMs), m.syncUi.value)
        // A sync cut short leaves lastSyncUtc where it was.
        assertEquals(mark, m.prefs.lastSyncUtc)
    }

    @Test fun `a live ECG ends in a stored recording and a notification`() {
        pair().close()
        // 600 samples of a sawtooth that starts at −500, rises in steps of 20 and repeats every
        // 50. The stored recording must match it exactly.
        val wave = IntArray(600) { (it % 50) * 20 - 500 }
        watch.measureEcg(wave, 300, 72, 9)
        // Waits until the live session records its stop.
        until { m.live.value?.stop != null }
        val rec = m.store.ecgs().single()
        assertArrayEquals(wave, rec.samples)
        assertEquals("Normal", rec.classification)
        assertEquals(72.0, rec.heartRate!!, 0.0)
        assertTrue(notifications().contains("Measurement finished | 72 bpm, ECG Normal"))
    }

    @Test fun `settings, time, units, features and the buzz reach the watch, and a refused one is reported`() {
        pair().close()
        call { m.setTime() }
        assertTrue(call { m.setUnitsUs(true) })
        assertTrue(m.prefs.profile!!.fahrenheit)
        assertEquals(Setup.UNIT_FAHRENHEIT.toLong(), watch.unit(Setup.UNIT_TYPE_TEMPERATURE))
        assertEquals(Setup.UNIT_MILES.toLong(), watch.unit(Setup.UNIT_TYPE_DISTANCE))
        assertNotNull(call { m.findWatch() })
        assertEquals(Triple(500L, 300L, 12L), watch.vibrations.last())
        // A null result goes with success here. featureTags(0) must then hold every ECG tag.
        assertNull(call { m.enableFeatureChecked("ecg") })
        assertTrue(watch.featureTags(0).containsAll(Setup.ECG_FEATURE_TAGS.map { it.toLong() }))
        assertTrue(call { m.applySetting("step_goal", 8000) })
        assertEquals(8000, m.prefs.profile!!.stepGoal)
        m.setLocalNotification(4, false)
        // Switching notification 4 off reaches the watch as 0 for that key, after the call
        // returns.
        until { watch.localNotifications[4L] == 0L }

        // From here the watch refuses unit changes. The call returns false, the profile keeps
        // Fahrenheit and the error lands in opError.
        watch.refuse += "USER_UNIT"
        assertFalse(call { m.setUnitsUs(false) })
        assertTrue(m.prefs.profile!!.fahrenheit)
        assertEquals("units failed: watch rejected the unit change", m.opError.value!!.title)
    }

    @Test fun `a low battery reading alerts once, and the notification switch, state and diagnostics report the watch`() {
        pair().close()
        watch.batteryPercent = 8
        // Two reads at 8 % must yield only one "below 10 %" notification.
        call { m.op("battery") { m.readBattery(it) } }
        call { m.op("battery") { m.readBattery(it) } }
        assertEquals(1, notifications().count { it.startsWith("Watch battery below 10 %") })
        assertEquals(8, m.store.lastBattery()!!.percent)

        // Enabling watch notifications must start the notify server and get the watch subscribed.
        m.prefs.watchNotify = Prefs.WatchNotify(enabled = true)
        m.applyWatchNotify()
        until { m.watchNotifyStatus.value == "watch switch on" }
        assertTrue(m.notifyServer.running && m.notifyServer.watchSubscribed)

        m.readWatchState()
        // The state read counts as done once GLANCE_GET appears in the log. The diagnostics must
        // then report the handshake and the subscription.
        until { m.log.value.any { it.contains("GLANCE_GET") } }
        val report = m.diagnostics()
        assertTrue(report.contains("Last handshake: OK"))
        assertTrue(report.contains("watch subscribed true"))
    }
}
