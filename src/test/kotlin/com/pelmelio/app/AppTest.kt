/*
 * Drives the whole app on Robolectric through AppDriver, tapping visible texts and waiting for
 * screens the way a user would. The tests cover the permission gate, the pairing wizard against
 * the test watch, tab navigation and starting a walk. pairThroughWizard and finishSetup carry the
 * shared wizard steps. The watch and its state come from the WatchTest base.
 */
package com.pelmelio.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pelmelio.host.AppDriver

/** The app as a user meets it, through the host: MainActivity, its permission gate, the wizard and the tabs. */
@RunWith(RobolectricTestRunner::class)
class AppTest : WatchTest() {
    /**
     * Compose test rule, used by AppDriver and by direct node queries.
     */
    @get:Rule val compose = createComposeRule()
    /**
     * With Bluetooth not pre-granted, every test starts at the permission gate.
     */
    override val grantBluetooth = false

    private lateinit var d: AppDriver

    /** Presses Continue (enabled once setup has run) until the wizard's last step shows. */
    private fun finishSetup() {
        // Bounded to 600 rounds of about 200 ms. On timeout the check message is the current
        // screen text.
        var t = 0
        while ("Open PelmeLio" !in d.screen()) { check(t++ < 600) { d.screen() }; if ("Continue" in d.screen()) d.tap("Continue") else d.settle(200) }
    }

    /**
     * The code supplier lets a test type the watch's shown code or a deliberately wrong one.
     */
    private fun pairThroughWizard(code: () -> String) {
        d.waitFor("Pair your watch")
        d.tap("Continue")
        d.tap("A new or reset watch")
        // Each profile field is found by its label text together with having a text-input action.
        for ((field, value) in listOf("First name" to "Ana", "Year of birth" to "1980", "Height (cm)" to "168", "Weight (kg)" to "61")) {
            compose.onNode(hasText(field) and hasSetTextAction()).performTextInput(value)
        }
        d.settle()
        d.tap("Continue")
        // Waits until the watch appears in the scan list before tapping it.
        d.waitFor(watch.name)
        d.tap(watch.name)
        d.tap("Connect")
        d.waitFor("Type the code")
        d.type(code())
    }

    @Test fun `the app starts at its permission gate, and Back from a sub-screen returns to the tab`() {
        d = AppDriver(compose).start()
        assertTrue(d.screen().contains("Nearby devices permission"))
        d.tap("Grant")
        d.grant()
        d.waitFor("Pair your watch")
        d.tap("Not now")
        d.waitFor("Readiness")
        d.tap("Watch")
        d.tap("Diagnostics")
        d.waitFor("Watch check")
        // Back from Diagnostics lands on the Watch tab, whose "Stay connected" text shows.
        d.back()
        d.waitFor("Stay connected")
        assertFalse("Watch check" in d.screen())
    }

    @Test fun `a walk asks for location after the gate's permissions and starts once it is granted`() {
        d = AppDriver(compose).start()
        d.tap("Grant"); d.grant()
        d.waitFor("Pair your watch")
        d.tap("Not now")
        d.waitFor("Walks")
        d.tap("Walks")
        d.tap("Start a walk")
        // This second grant answers the location request that starting a walk raises.
        d.grant()
        d.waitFor("Recording")
    }

    @Test fun `a first run pairs the watch to the end and lands on Today`() {
        d = AppDriver(compose).start()
        d.tap("Grant"); d.grant()
        pairThroughWizard { watch.shownCode!! }
        finishSetup()
        // The watch itself records that setup finished.
        assertTrue(watch.setupDone)
        d.tap("Open PelmeLio")
        d.waitFor("Readiness")
        assertTrue(d.screen().contains("Today"))
    }

    @Test fun `a wrong code shows the wizard's problem and the user can retry`() {
        d = AppDriver(compose).start()
        d.tap("Grant"); d.grant()
        var first: String? = null
        // Types a code guaranteed to differ from the one shown, remembering the shown one.
        pairThroughWizard { watch.shownCode!!.also { first = it }.let { if (it == "111111") "222222" else "111111" } }
        d.waitFor("That code didn't match")
        d.tap("Try again")
        var t = 0
        // Waits, bounded, until the watch shows a new code after the retry.
        while (watch.shownCode == null || watch.shownCode == first) { d.settle(200); check(t++ < 600) }
        d.waitFor("Type the code")
        d.type(watch.shownCode!!)
        finishSetup()
        // A retry after a wrong code still ends with the watch bonded.
        assertTrue(watch.bonded)
    }
}
