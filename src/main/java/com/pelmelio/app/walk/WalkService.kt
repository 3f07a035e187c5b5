/*
 * Records a GPS walk as a foreground location service and keeps one Walk row and the shared live
 * state current after every fix. onStartCommand creates the row, seeds WalkRecorder.live and
 * subscribes to GPS. onLocationChanged turns each fix into deltas against the previous one, then
 * appends a point, updates the live totals and rewrites the Walk row. finish, reached from the
 * STOP action, from three minutes of continuous vehicle travel or from onDestroy, unsubscribes,
 * swaps in the watch's step count when there is one, clears the live state, raises a webhook and
 * stops the service. The walk field is the single flag for "recording" across all of these paths.
 */
package com.pelmelio.app.walk

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.pelmelio.app.R
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.data.Walk
import com.pelmelio.app.data.WalkPoint
import com.pelmelio.app.net.Webhooks
import com.pelmelio.app.notify.Notifier
import org.json.JSONObject

/**
 * Records a walk from the phone's GPS: each fix goes into the store's walk tables and keeps
 * [WalkRecorder.live] current. Ends on the STOP action, or after 3 minutes in a vehicle.
 */
@SuppressLint("MissingPermission")
class WalkService : Service(), LocationListener {
    /**
     * Non-null exactly while a walk is recording. It guards against a second start, drops late
     * fixes and tells onDestroy whether to finish.
     */
    private var walk: Walk? = null
    /**
     * Previous fix, used for the time, distance and climb deltas. It is null before the first fix,
     * which therefore adds nothing.
     */
    private var last: Location? = null
    /**
     * Seconds of consecutive fixes classified as VEHICLE. Any other mode resets it to 0.
     */
    private var vehicleS = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STOP is handled before anything else. With no walk recording, finish just stops the
        // service.
        if (intent?.action == STOP) { finish("user"); return START_NOT_STICKY }
        // A repeated start while recording keeps the current walk instead of opening a new row.
        if (walk != null) return START_STICKY
        // Without fine location the service stops before going foreground or creating a walk.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The channel must exist before the foreground notification is posted on it.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Walk recording", NotificationManager.IMPORTANCE_LOW))
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("Recording a walk")
            .setContentText("PelmeLio records your route while this is shown.")
            .setContentIntent(Notifier.openApp(this))
            .setOngoing(true)
            .build()
        // Goes foreground with the location type before any location updates are requested.
        ServiceCompat.startForeground(this, ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // Walk times are epoch seconds. start and end both begin at now.
        val now = System.currentTimeMillis() / 1000
        val w = Walk(0, now, now, 0.0, 0, 0, 0.0, 0.0)
        // The id 0 placeholder is replaced by the id the store returns from addWalk.
        walk = w.copy(id = WatchManager.get(this).store.addWalk(w))
        WalkRecorder.live.value = WalkLive(walk!!.id, now)
        getSystemService(LocationManager::class.java)
            .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, mainLooper)
        return START_STICKY
    }

    override fun onLocationChanged(loc: Location) {
        // Fixes that arrive after finish has cleared walk are ignored.
        val w = walk ?: return
        val m = WatchManager.get(this)
        val prev = last
        last = loc
        val t = loc.time / 1000
        // The time step is clamped at 0 if a fix is stamped earlier than the previous one. The
        // first fix gives dt = 0 and d = 0.
        val dt = prev?.let { (t - it.time / 1000).coerceAtLeast(0) } ?: 0L
        val d = prev?.distanceTo(loc)?.toDouble() ?: 0.0
        // A speed reported by the fix wins. Otherwise it is distance over time, e.g. 12 m in 4 s
        // gives 3.0 m/s, and 0 when no time has passed.
        val speed = if (loc.hasSpeed()) loc.speed.toDouble() else if (dt > 0) d / dt else 0.0
        val mode = WalkRecorder.classify(speed, null)
        // Only rises count. A fix without altitude on either side contributes 0.
        val climb = if (prev != null && prev.hasAltitude() && loc.hasAltitude()) (loc.altitude - prev.altitude).coerceAtLeast(0.0) else 0.0
        // For example, 180 one-second fixes in a row classified as VEHICLE bring this to 180 and
        // end the walk below. A single non-vehicle fix starts the count over.
        vehicleS = if (mode == Mode.VEHICLE) vehicleS + dt else 0L
        val onFoot = mode == Mode.WALK || mode == Mode.RUN
        // Falls back to a fresh live state for this walk if something cleared the shared one.
        val live = WalkRecorder.live.value ?: WalkLive(w.id, w.start)
        // Only WALK and RUN segments add to the walk's distance. VEHICLE segments go to vehicleM,
        // and other modes add to neither.
        val distance = live.distanceM + if (onFoot) d else 0.0
        // Altitude is stored as null when the fix has none, rather than 0.
        val point = WalkPoint(t, loc.latitude, loc.longitude, if (loc.hasAltitude()) loc.altitude else null, loc.accuracy, speed.toFloat(), mode)
        m.store.addWalkPoints(w.id, listOf(point))
        // steps is an estimate from distance and stride, e.g. 1500 m at the default 0.75 m stride
        // gives 2000. movingS counts every mode except STILL.
        val updated = live.copy(
            distanceM = distance,
            movingS = live.movingS + if (mode != Mode.STILL) dt else 0L,
            elapsedS = t - w.start,
            steps = (distance / (m.strideM() ?: DEFAULT_STRIDE_M)).toInt(),
            mode = mode,
            speedMs = speed.toFloat(),
            ascentM = live.ascentM + if (onFoot) climb else 0.0,
            vehicleM = live.vehicleM + if (mode == Mode.VEHICLE) d else 0.0,
            accuracyM = loc.accuracy,
            track = live.track + point,
        )
        WalkRecorder.live.value = updated
        // The row is rewritten after every fix, so a walk cut off abruptly still has its totals up
        // to the last point.
        walk = w.copy(end = t, distanceM = updated.distanceM, movingS = updated.movingS, steps = updated.steps,
            ascentM = updated.ascentM, vehicleM = updated.vehicleM)
        m.store.updateWalk(walk!!)
        // Checked after the fix is stored, so the fix that reaches the limit is kept.
        if (vehicleS >= VEHICLE_END_S) finish("vehicle")
    }

    /** Stores the finished walk, with the watch's steps for it when it has them. */
    private fun finish(endedBy: String) {
        // With no walk recording there is nothing to store, and the service just stops.
        val w = walk ?: run { stopSelf(); return }
        // Cleared first, so fixes still queued are dropped and the onDestroy that stopSelf
        // triggers does not finish the walk a second time.
        walk = null
        getSystemService(LocationManager::class.java).removeUpdates(this)
        val m = WatchManager.get(this)
        // Sums up to 5000 watch step samples from the walk's start that fall before its end. A
        // positive total replaces the GPS-based estimate, and 0 keeps it.
        val watchSteps = m.store.samples("steps", w.start, 5000).filter { it.utc < w.end }.sumOf { it.value }.toInt()
        val done = w.copy(steps = if (watchSteps > 0) watchSteps else w.steps, endedBy = endedBy)
        m.store.updateWalk(done)
        WalkRecorder.live.value = null
        // Bumps the manager's data version after the final write.
        m.dataVersion.value += 1
        // The text shows kilometres to two places, e.g. 2345 m gives "2.35 km". The JSON carries
        // the unrounded km.
        m.fireWebhook(Webhooks.Event.WALK, "Walk finished", "%.2f km".format(done.distanceM / 1000),
            JSONObject().put("km", done.distanceM / 1000).put("steps", done.steps).put("movingS", done.movingS))
        // Removes the ongoing notification before the service stops.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // A destroy while still recording stores the walk with "stopped" as its reason.
        if (walk != null) finish("stopped")
        super.onDestroy()
    }

    companion object {
        /**
         * Action that onStartCommand treats as a request to end the walk.
         */
        const val STOP = "com.pelmelio.app.walk.STOP"
        private const val CHANNEL = "walk"
        private const val ID = 7002
        /**
         * 180 s of continuous vehicle travel ends the walk.
         */
        private const val VEHICLE_END_S = 180L
        /**
         * Stride used for the step estimate when the manager has no stride.
         */
        private const val DEFAULT_STRIDE_M = 0.75
    }
}
