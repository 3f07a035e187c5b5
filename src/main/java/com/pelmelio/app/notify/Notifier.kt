/*
 * Posts the app's own notifications through Android's NotificationManager. The constructor
 * registers five channels, and each public method picks a channel, a fixed id and sometimes a tag
 * before handing off to the private post. post builds a notification that opens the app on tap and
 * dismisses itself. Because the id is fixed per kind, a new notification of the same kind and tag
 * replaces the earlier one instead of stacking. The check-in notification is ongoing, and
 * cancelCheckIn removes it by its id.
 */
package com.pelmelio.app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.pelmelio.alerts.Alert
import com.pelmelio.alerts.BatteryEvent
import com.pelmelio.alerts.Severity
import com.pelmelio.app.R

/** The app's own notifications, each kind on its channel; a tap opens the app. */
class Notifier(private val context: Context) {
    private val nm = context.getSystemService(NotificationManager::class.java)

    /**
     * Android accepts creating a channel that already exists, so running this on every
     * construction is harmless; it keeps the importance the user has set.
     */
    init {
        nm.createNotificationChannels(listOf(
            NotificationChannel(ALERTS, "Health alerts", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CHECK_IN, "Are you OK?", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(BATTERY, "Watch battery", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(REMINDERS, "Reminders", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(MEASUREMENTS, "Measurements", NotificationManager.IMPORTANCE_DEFAULT),
        ))
    }

    /**
     * extra runs after the common settings, so it can add to them or override them, as checkIn
     * does; the pair of tag and id decides which earlier notification gets replaced.
     */
    private fun post(channel: String, id: Int, title: String, text: String, tag: String? = null,
                     extra: NotificationCompat.Builder.() -> Unit = {}) {
        val n = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openApp(context))
            .setAutoCancel(true)
            .apply(extra)
            .build()
        // Alerts from different rules carry different tags and so coexist, while a second alert
        // from the same rule replaces the first.
        nm.notify(tag, id, n)
    }

    /**
     * The title depends only on severity; the rule id becomes the tag, so each rule keeps at most
     * one alert on screen.
     */
    fun alert(a: Alert) = post(ALERTS, ALERT_ID, when (a.severity) {
        Severity.URGENT -> "Urgent health alert"
        Severity.WARNING -> "Health alert"
        Severity.INFO -> "Health note"
    }, a.message, tag = a.ruleId)

    /**
     * All four battery events share BATTERY_ID and no tag, so only the latest battery state is
     * shown.
     */
    fun battery(ev: BatteryEvent) {
        // Each branch yields a title and the reading whose percent fills the text; for example,
        // Low with threshold 20 and a reading of 18 gives "Watch battery below 20 %" and "Battery
        // at 18 %".
        val (title, r) = when (ev) {
            is BatteryEvent.Low -> "Watch battery below ${ev.threshold} %" to ev.reading
            is BatteryEvent.LowState -> "Watch battery low" to ev.reading
            is BatteryEvent.Full -> "Watch charged" to ev.reading
            is BatteryEvent.ChargingStarted -> "Watch charging" to ev.reading
        }
        post(BATTERY, BATTERY_ID, title, "Battery at ${r.percent} %")
    }

    /**
     * Every measurement shares one id, so a newer one replaces the one before.
     */
    fun measurement(title: String, text: String) = post(MEASUREMENTS, MEASUREMENT_ID, title, text)

    /** "Are you OK?" with an "I'm OK" answer that reaches [CheckInReceiver]. */
    fun checkIn(message: String) = post(CHECK_IN, CHECK_IN_ID, "Are you OK?", message) {
        // An ongoing notification can't be swiped away; the tap (auto-cancel) or cancelCheckIn
        // removes it.
        setOngoing(true)
        addAction(R.drawable.ic_launcher_monochrome, "I'm OK", CheckInReceiver.pending(context, CheckInReceiver.ANSWER))
    }

    /**
     * No tag is given, which matches the untagged check-in posted above.
     */
    fun cancelCheckIn() = nm.cancel(CHECK_IN_ID)

    /** Each kind of reminder replaces its own earlier notification. */
    fun reminder(key: String, title: String, text: String) = post(REMINDERS, REMINDER_ID, title, text, tag = key)

    /**
     * openApp returns null when the package has no launch intent, and the notification then has no
     * tap action; request code 0 gives every notification the same PendingIntent.
     */
    companion object {
        /** A tap that opens the app where it was. */
        fun openApp(context: Context): PendingIntent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) }

        // Channel ids must stay stable: a new id makes a new channel and leaves the user's
        // settings on the old one.
        const val ALERTS = "alerts"
        const val CHECK_IN = "checkin"
        const val BATTERY = "battery"
        const val REMINDERS = "reminders"
        const val MEASUREMENTS = "measurements"
        // Each kind has its own id, so kinds never replace each other.
        const val ALERT_ID = 7101
        const val CHECK_IN_ID = 7102
        const val BATTERY_ID = 7103
        const val REMINDER_ID = 7104
        const val MEASUREMENT_ID = 7105
    }
}
