package com.pelmelio.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.pelmelio.app.MainActivity
import com.pelmelio.app.R
import com.pelmelio.app.core.WatchManager

/**
 * A tiny, user-visible foreground service that keeps the PelmeLio process alive
 * and the watch connection held while the app is not open.
 *
 * It only runs while "Stay connected" is enabled and a watch is bonded, and it shows
 * an ongoing notification so it is never hidden from the user.
 */
class KeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists with the same id is harmless, so this can run on
        // every start.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL, "Watch connection",
                NotificationManager.IMPORTANCE_MIN,
            ),
        )
        // The notification tap opens MainActivity; FLAG_IMMUTABLE keeps the intent from being
        // changed by others.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("Watch connected")
            .setContentText("PelmeLio keeps your watch in sync. Nothing leaves this phone.")
            .setContentIntent(open)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        // If the service cannot enter the foreground, log it and stop cleanly rather
        // than crash.
        val ok = runCatching {
            // The connected-device type must match the service declaration, or startForeground
            // throws and the failure branch runs.
            ServiceCompat.startForeground(
                this, ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        }
        if (ok.isFailure) {
            WatchManager.get(this).log("!! stay connected: ${ok.exceptionOrNull()?.message}")
            stopSelf()
            // Not sticky, so the system does not keep restarting a service that just failed to
            // reach the foreground.
            return START_NOT_STICKY
        }
        // Apply the watch notification settings now that the foreground service runs.
        WatchManager.get(this).applyWatchNotify()
        // Keep the watch link alive while the service is running.
        WatchManager.get(this).keepAlive = true
        // START_STICKY asks the system to recreate the service after it kills the process, so
        // onStartCommand runs again and re-enters the foreground with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        // Releases the link hold when the service stops, including after stopService from apply.
        WatchManager.get(this).keepAlive = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "keepalive"
        private const val ID = 7001

        /** Start or stop the service to match the current preference + bond. */
        fun apply(context: Context) {
            val m = WatchManager.get(context)
            val intent = Intent(context, KeepAliveService::class.java)
            // Both the preference and a bonded watch address are required; otherwise any running
            // service is stopped.
            if (m.prefs.stayConnected && m.prefs.watchMac != null) {
                // startForegroundService can throw when a background start is not allowed; that
                // failure is logged instead.
                runCatching { ContextCompat.startForegroundService(context, intent) }
                    .onFailure { m.log("!! stay connected could not start: ${it.message}") }
            } else {
                context.stopService(intent)
            }
        }
    }
}
