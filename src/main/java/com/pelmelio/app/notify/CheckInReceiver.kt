/*
 * Routes the two check-in broadcasts to WatchManager, the answer to answerCheckIn and the timeout
 * to escalateCheckIn; the companion builds the PendingIntents that carry both and schedules the
 * timeout as a wake-up alarm.
 */
package com.pelmelio.app.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelmelio.app.core.WatchManager

/** The check-in's two ends: the "I'm OK" answer, and the timeout that escalates it. */
class CheckInReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val m = WatchManager.get(context)
        // An intent with any other action does nothing.
        when (intent.action) {
            ANSWER -> m.answerCheckIn()
            TIMEOUT -> m.escalateCheckIn()
        }
    }

    companion object {
        const val ANSWER = "com.pelmelio.app.CHECK_IN_OK"
        const val TIMEOUT = "com.pelmelio.app.CHECK_IN_TIMEOUT"

        /**
         * Request codes 81 and 82 keep the two PendingIntents apart, so updating one never
         * replaces the other; any action but ANSWER gets 82.
         */
        fun pending(context: Context, action: String): PendingIntent = PendingIntent.getBroadcast(
            context, if (action == ANSWER) 81 else 82,
            Intent(context, CheckInReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        /** Escalates the check-in after [minutes] unless it was answered first. */
        fun scheduleTimeout(context: Context, minutes: Int) {
            // The Long factor keeps the product out of Int overflow: 30 minutes gives a time
            // 1,800,000 ms from now.
            context.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minutes * 60_000L, pending(context, TIMEOUT),
            )
        }
    }
}
