/*
 * Fires the weigh-in reminder as a one-shot JobScheduler job and arms the next one at the end of
 * each run, so schedule must be called once to start the chain. schedule also cancels the pending
 * job when the setting is off.
 */
package com.pelmelio.app.work

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.core.dayBounds
import java.time.Duration
import java.time.LocalDateTime

/** The morning weigh-in reminder: due at prefs.weightReminderMin, skipped once a weight is logged that day. */
class ReminderWorker : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        val m = WatchManager.get(this)
        val (today, _) = dayBounds(0)
        // A single weight sample since the start of today is enough to skip the reminder.
        if (m.prefs.weightReminder && m.store.samples(WatchManager.WEIGHT, today, 1).isEmpty()) {
            m.notifier.reminder("weight", "Morning weigh-in", "Step on the scale before breakfast and log your weight.")
        }
        // The job is not periodic, so each run arms the next one, even when no reminder was shown.
        schedule(this)
        // All work is done on this call, so the job reports itself finished.
        return false
    }

    override fun onStopJob(params: JobParameters) = false

    companion object {
        private const val JOB_ID = 4102

        /** Arms the next reminder while the setting is on; cancels it when off. */
        fun schedule(context: Context) {
            val js = context.getSystemService(JobScheduler::class.java)
            val prefs = WatchManager.get(context).prefs
            // Turning the setting off cancels any pending job and arms nothing.
            if (!prefs.weightReminder) { js.cancel(JOB_ID); return }
            val now = LocalDateTime.now()
            // The setting is minutes after local midnight, e.g. 450 means 07:30 today.
            var at = now.toLocalDate().atStartOfDay().plusMinutes(prefs.weightReminderMin.toLong())
            // A time already reached moves to tomorrow, e.g. 450 at 08:00 gives 07:30 tomorrow. An
            // exactly equal time also moves.
            if (!at.isAfter(now)) at = at.plusDays(1)
            // Delay is measured in local wall-clock time from now to the target.
            val delay = Duration.between(now, at).toMillis()
            // The same JOB_ID replaces any earlier pending reminder. The job may run up to 15
            // minutes after the target.
            js.schedule(JobInfo.Builder(JOB_ID, ComponentName(context, ReminderWorker::class.java))
                .setMinimumLatency(delay)
                .setOverrideDeadline(delay + 15 * 60_000L)
                .build())
        }
    }
}
