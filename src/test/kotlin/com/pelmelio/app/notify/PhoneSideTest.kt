/*
 * Drives the phone-side services under Robolectric against the `watch` and `m` objects inherited
 * from WatchTest. It covers the inactivity check-in and its escalation, medication reminders, the
 * vitals widget, the weigh-in job, walk recording and notification forwarding. Each test runs the
 * real component, then reads Android shadows or `m`'s store and prefs. Alarm-driven code is run
 * synchronously by sending the next scheduled alarm's PendingIntent and then idling, so the order
 * of fire and assert is fixed.
 */
package com.pelmelio.app.notify

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Process
import android.service.notification.StatusBarNotification
import android.widget.TextView
import com.pelmelio.alerts.Alert
import com.pelmelio.alerts.BatteryReading
import com.pelmelio.alerts.Rule
import com.pelmelio.alerts.Severity
import com.pelmelio.app.R
import com.pelmelio.app.WatchTest
import com.pelmelio.app.data.Prefs
import com.pelmelio.app.data.SqliteHealthStore
import com.pelmelio.app.remind.ReminderConfig
import com.pelmelio.app.remind.Reminders
import com.pelmelio.app.walk.WalkRecorder
import com.pelmelio.app.walk.WalkService
import com.pelmelio.app.widget.VitalsWidget
import com.pelmelio.app.work.ReminderWorker
import com.pelmelio.wpp.Sync
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.watch.StandInWatch.Reading

@RunWith(RobolectricTestRunner::class)
class PhoneSideTest : WatchTest() {
    /**
     * Epoch seconds, the unit the Reading, Sync.Sample and BatteryReading timestamps below use; as
     * a getter it reads the clock again on every use.
     */
    private val now get() = System.currentTimeMillis() / 1000
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Titles of every notification the shadow has recorded, posted or since cancelled alike; a
     * missing title becomes the string "null" rather than failing.
     */
    private fun titles() = shadowOf(nm).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
    private fun fireNextAlarm() {
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Only the earliest scheduled alarm is fired, and the `!!` fail the test when none is
        // pending; idle then runs whatever the alarm's receiver posted.
        am.peekNextScheduledAlarm()!!.operation!!.send()
        idle()
    }

    @Test fun `an inactivity alert starts a check-in whose timeout escalates and whose answer cancels it`() {
        // A single Inactive rule spanning hour 0 to 24, so the time of day at which the test runs
        // cannot keep it from applying.
        m.prefs.rules = m.prefs.rules.copy(rules = listOf(Rule.Inactive(hours = 4, fromHour = 0, toHour = 24)))
        // The only steps reading is five hours old, older than the rule's 4 h, so nothing newer
        // shows movement.
        watch.readings += Reading(now - 5 * 3600, "steps", 40.0)
        pair().close()
        // A nonzero checkInPendingUtc marks an open check-in; zero means none is open, as asserted
        // after the answer below.
        until { m.prefs.checkInPendingUtc > 0 }
        assertTrue("Are you OK?" in titles())
        // Waits until the check-in's vibration pattern is the last one the watch recorded.
        until { watch.vibrations.lastOrNull() == Triple(1000L, 500L, 3L) }
        // With no answer given, the pending alarm is the check-in timeout, and firing it records
        // an URGENT "checkin" alert and posts the urgent notification.
        fireNextAlarm()
        assertEquals(Severity.URGENT, m.store.alerts().first { it.ruleId == "checkin" }.severity)
        assertTrue("Urgent health alert" in titles())

        // A second check-in, this time answered through the only action on its "Are you OK?"
        // notification.
        m.startCheckIn(Alert("me", "inactive", now, Severity.WARNING, "No movement for 4 h"))
        val ask = shadowOf(nm).allNotifications.first { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Are you OK?" }
        ask.actions.single().actionIntent.send()
        idle()
        assertEquals(0L, m.prefs.checkInPendingUtc)
        assertTrue(shadowOf(nm).allNotifications.none { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Are you OK?" })
        // Firing the next alarm after the answer must add no further "checkin" alert, so the count
        // stays at the one from the timeout above.
        fireNextAlarm()
        assertEquals(1, m.store.alerts().count { it.ruleId == "checkin" })
    }

    @Test fun `a reminder due at its time posts and is scheduled again`() {
        // Seconds and nanos are zeroed because the reminder time is stored as a whole-minute
        // string, and the rescheduled trigger is compared exactly.
        val at = LocalTime.now().withSecond(0).withNano(0)
        // vibrateWatch is false because no watch is paired in this test.
        m.prefs.remindersJson = ReminderConfig(meds = listOf(ReminderConfig.Med("d", "Vitamin D", at.toString())), vibrateWatch = false).toJson()
        Reminders.schedule(app)
        fireNextAlarm()
        assertTrue("Medication: Vitamin D" in titles())
        val next = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The fired reminder is rescheduled for the same local time tomorrow, e.g. 08:30 today
        // becomes 08:30 the next day in the system zone, in epoch millis.
        assertEquals(LocalDate.now().plusDays(1).atTime(at).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), next.triggerAtMs)
    }

    @Test fun `the widget shows the stored values`() {
        val store = SqliteHealthStore(app)
        // Heart rate 64 and 512 steps, which the widget must render as "♥ 64" and "512 steps".
        store.addSamples(listOf(Sync.Sample(now - 60, 60, "heart_rate", 64.0), Sync.Sample(now - 120, 60, "steps", 512.0)))
        // 57 is the percent the widget shows as "57 %".
        store.addBattery(BatteryReading(57, 2, 3900, now))
        val wm = shadowOf(AppWidgetManager.getInstance(app))
        val id = wm.createWidget(VitalsWidget::class.java, R.layout.widget_vitals)
        VitalsWidget.refresh(app)
        val v = wm.getViewFor(id)
        fun text(id: Int) = v.findViewById<TextView>(id).text.toString()
        assertEquals("♥ 64", text(R.id.w_hr))
        assertEquals("512 steps", text(R.id.w_steps))
        assertEquals("57 %", text(R.id.w_battery))
        // Only the "Readiness" prefix is checked, since the value after it depends on the computed
        // score.
        assertTrue(text(R.id.w_label).startsWith("Readiness"))
    }

    @Test fun `the weigh-in reminder is scheduled and removed with its setting`() {
        val js = app.getSystemService(JobScheduler::class.java)
        m.prefs.weightReminder = true
        // schedule reads the weightReminder pref each time, adding exactly one pending job when it
        // is on and removing it when it is off.
        ReminderWorker.schedule(app)
        assertEquals(1, js.allPendingJobs.count { it.service.className == ReminderWorker::class.java.name })
        m.prefs.weightReminder = false
        ReminderWorker.schedule(app)
        assertTrue(js.allPendingJobs.none { it.service.className == ReminderWorker::class.java.name })
    }

    @Test fun `a walk records its location fixes and stops`() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        WalkRecorder.start(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(WalkService::class.java.name, started.component!!.className)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The service is built from the very intent that start sent, then created and given
        // startId 1.
        val service = Robolectric.buildService(WalkService::class.java, started).create().startCommand(0, 1)
        // A GPS fix at the given latitude, s seconds after the first one, with both wall time and
        // elapsedRealtimeNanos advanced by s.
        fun fix(lat: Double, s: Long) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 4.9; time = (now + s) * 1000; elapsedRealtimeNanos = s * 1_000_000_000L; speed = 1.4f; accuracy = 5f
        }
        lm.simulateLocation(fix(52.3700, 0)); idle(2000)
        // 0.0009° of latitude is about 100 m (one degree ≈ 111 km), which the 1 m tolerance below
        // allows; over 70 s that is a walking pace of about 1.4 m/s.
        lm.simulateLocation(fix(52.3709, 70)); idle(2000)
        assertEquals(100.0, WalkRecorder.live.value!!.distanceM, 1.0)
        WalkRecorder.stop(app)
        // stop sends another intent, delivered here as startId 2, which ends the walk: it is
        // stored once with endedBy "user", both points and about 100 m, and live is cleared.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val walk = m.store.walks().single()
        assertEquals("user", walk.endedBy)
        assertEquals(2, m.store.walkPoints(walk.id).size)
        assertEquals(100.0, walk.distanceM, 1.0)
        assertNull(WalkRecorder.live.value)
    }

    @Test fun `a notification of a chosen app reaches the watch, others don't`() {
        pair().close()
        // Only org.chat is chosen, and applyWatchNotify then brings up the watch subscription that
        // the next line waits for.
        m.prefs.watchNotify = Prefs.WatchNotify(enabled = true, apps = setOf("org.chat"))
        m.applyWatchNotify()
        until { m.notifyServer.watchSubscribed }
        val listener = Robolectric.buildService(PhoneNotificationListener::class.java).create().get()
        // pkg serves as both package and op package, with id 1, no tag, uid 1000 and initialPid 0.
        fun post(pkg: String, title: String) = listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 1000,
            0, Notification.Builder(app, "x").setContentTitle(title).setContentText("hello").build(),
            Process.myUserHandle(), null, System.currentTimeMillis()))
        post("org.chat", "Bea")
        post("org.other", "Cy")
        idle()
        // Only the chosen app's notification arrives, as category OTHER with its title and text;
        // org.other's is dropped.
        assertEquals(listOf(Triple(PhoneNotificationListener.OTHER, "Bea", "hello")), watch.received)

        // With keepAlive set, the watch going away drops the subscription, and coming near
        // restores it without another pair().
        m.keepAlive = true
        watch.away(); idle()
        assertFalse(m.notifyServer.watchSubscribed)
        watch.near()
        until { m.notifyServer.watchSubscribed }
        post("org.chat", "Dan"); idle()
        assertEquals("Dan", watch.received.last().second)
    }
}
