/*
 * Renders single Compose screens under Robolectric inside the app's theme, with `app` as
 * LocalContext and a fresh Nav, then checks the text they show and what taps change. Data is
 * seeded into `m`'s store, log or battery state before show, so the first composition already
 * reads it. Saving taps are followed by waitForIdle before prefs or AlarmManager are inspected.
 */
package com.pelmelio.app.ui

import android.app.AlarmManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelmelio.alerts.BatteryReading
import com.pelmelio.app.WatchTest
import com.pelmelio.app.remind.ReminderConfig
import com.pelmelio.app.ui.theme.PelmeLioTheme
import com.pelmelio.wpp.Sync
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest : WatchTest() {
    @get:Rule val compose = createComposeRule()

    /** Shows a screen the way AppUi does: the app's theme, context and navigation around it. */
    private fun show(content: @Composable () -> Unit): Nav {
        val nav = Nav()
        compose.setContent {
            CompositionLocalProvider(LocalContext provides app) {
                PelmeLioTheme { CompositionLocalProvider(LocalNav provides nav) { content() } }
            }
        }
        return nav
    }

    /**
     * Substring matching lets a label match inside longer text, such as "7:00" within a duration
     * line.
     */
    private fun text(t: String) = compose.onNodeWithText(t, substring = true)

    @Test fun `the sleep tab shows the last night and pages to the one before`() {
        val now = System.currentTimeMillis() / 1000
        // Two nights, starting 9 h before the current time on each of the two previous days; the
        // earlier one comes first in the list.
        val nights = listOf(now - 2 * 86_400 - 9 * 3600, now - 86_400 - 9 * 3600)
        // Night 0 gets 48 ten-minute samples (8 h) and night 1, the last night, gets 42 (7 h),
        // hence "7:00" first and "8:00" after paging back. Levels alternate between 1 and 2, so no
        // sample is awake.
        m.store.addSamples(nights.flatMapIndexed { n, start ->
            (0 until 48 - n * 6).map { Sync.Sample(start + it * 600L, 600, "sleep_level", if (it % 4 == 0) 2.0 else 1.0) }
        })
        show { SleepScreen(m) }
        text("Last night").assertIsDisplayed()
        text("7:00").assertIsDisplayed()
        text("‹ Earlier").performClick()
        text("Night of").assertIsDisplayed()
        text("8:00").assertIsDisplayed()
    }

    @Test fun `a help question opens its answer`() {
        show { HelpScreen(m) }
        // FAQ entries are question/answer pairs; the first 40 characters of the answer are enough
        // for the substring match.
        val (q, a) = FAQ[1]
        // Scrolling first brings the question on screen, so the click and the following display
        // check work.
        text(q).performScrollTo().performClick()
        text(a.take(40)).assertIsDisplayed()
    }

    @Test fun `the hourly buzz toggle saves and schedules`() {
        show { RemindersScreen(m) }
        text("Buzz every hour").performClick()
        // waitForIdle lets the click's save and scheduling finish before prefs and alarms are
        // read.
        compose.waitForIdle()
        assertTrue(ReminderConfig.fromJson(m.prefs.remindersJson).chime)
        // Any scheduled alarm satisfies this; its time is not checked.
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
    }

    @Test fun `diagnostics shows the log`() {
        m.log("== hello from the test")
        show { DiagnosticsScreen(m) {} }
        text("== hello from the test").performScrollTo().assertIsDisplayed()
    }

    @Test fun `the notifications switch saves its setting`() {
        show { WatchNotifyScreen(m) }
        text("Notifications on the watch").performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(m.prefs.watchNotify.enabled)
    }

    @Test fun `the battery screen shows the stored readings`() {
        val now = System.currentTimeMillis() / 1000
        // Readings 90, 84 and 78 % at 9, 6 and 3 hours ago (i = 0 gives (3 − 0) × 3 = 9 h), so 78
        // is the newest and becomes m.battery.
        listOf(90, 84, 78).forEachIndexed { i, p -> m.store.addBattery(BatteryReading(p, 2, 3900, now - (3 - i) * 3 * 3600L)) }
        m.battery.value = m.store.lastBattery()
        show { BatteryScreen(m) }
        // An exact match, not a substring one, so "78" must be a node's whole text.
        compose.onNodeWithText("78").assertIsDisplayed()
        text("seen ").assertIsDisplayed()
    }
}
