package com.pelmelio.app.work

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.pelmelio.app.core.WatchManager

/** Periodic background sync, run by the platform's JobScheduler. */
class SyncWorker : JobService() {
    // The manager runs the quiet sync in its own scope (and skips it without a paired watch).
    override fun onStartJob(params: JobParameters): Boolean {
        // The job does no work of its own.
        WatchManager.get(this).autoSync()
        // False: nothing is left running for this job.
        return false
    }

    override fun onStopJob(params: JobParameters) = false

    companion object {
        private const val JOB_ID = 4101
        private const val INTERVAL_MS = 60 * 60_000L

        fun schedule(context: Context) {
            val js = context.getSystemService(JobScheduler::class.java)
            // An already pending job is kept, so repeated calls don't restart the hourly period.
            if (js.getPendingJob(JOB_ID) != null) return
            js.schedule(JobInfo.Builder(JOB_ID, ComponentName(context, SyncWorker::class.java))
                .setPeriodic(INTERVAL_MS)
                .build())
        }
    }
}
