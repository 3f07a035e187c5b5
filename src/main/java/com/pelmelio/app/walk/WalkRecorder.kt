package com.pelmelio.app.walk

import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide handle to start/stop the walk service. */
object WalkRecorder {
    /**
     * Null whenever no walk is being recorded.
     */
    val live = MutableStateFlow<WalkLive?>(null)

    fun start(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, WalkService::class.java))
    }

    fun stop(context: Context): ComponentName? {
        // Plain startService; the service handles the stop action itself.
        return context.startService(
            Intent(context, WalkService::class.java).setAction(WalkService.STOP)
        )
    }

    /**
     * Pure movement classifier. Priority: still → vehicle → run → walk.
     */
    fun classify(speed: Double, cadence: Double?): Int = when {
        speed < 0.4 -> Mode.STILL
        speed > 6.5 -> Mode.VEHICLE
        // Above 3.0 with a known cadence under 30 also counts as vehicle; an unknown cadence never
        // triggers this rule.
        speed > 3.0 && cadence != null && cadence < 30.0 -> Mode.VEHICLE
        // A null cadence is treated as 0, so running needs a measured cadence of at least 130.
        speed > 2.4 && (cadence ?: 0.0) >= 130.0 -> Mode.RUN
        else -> Mode.WALK
    }
}
