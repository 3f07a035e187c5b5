/*
 * Filters the notifications posted on the phone and forwards the ones the user chose to the watch.
 * For each one it reads the watchNotify settings, skips this app's own and ongoing notifications,
 * and maps the Android category to the watch's numeric code. It then checks that the category or
 * app was chosen and honours Do Not Disturb if asked. Last, it builds a WatchNotifyServer.Notif
 * with the app label, the title and the optional text, and posts it through the shared
 * WatchManager's notify server.
 */
package com.pelmelio.app.notify

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.pelmelio.app.core.WatchManager

/** Hands the phone's notifications that the user chose to the watch, through [WatchNotifyServer]. */
class PhoneNotificationListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val m = WatchManager.get(this)
        val cfg = m.prefs.watchNotify
        // Skipping our own package keeps the app's alerts from echoing to the watch; ongoing
        // notifications are skipped too.
        if (!cfg.enabled || sbn.packageName == packageName || sbn.isOngoing) return
        val n = sbn.notification
        val category = when (n.category) {
            Notification.CATEGORY_CALL -> CALL
            Notification.CATEGORY_MISSED_CALL -> MISSED_CALL
            Notification.CATEGORY_MESSAGE -> MESSAGE
            Notification.CATEGORY_EMAIL -> EMAIL
            else -> OTHER
        }
        // Calls pass only by the calls switch; messages pass by the messages switch or the app
        // list; everything else passes only if the app is listed. For example, an email from an
        // unlisted app is dropped.
        val chosen = when (category) {
            CALL, MISSED_CALL -> cfg.calls
            MESSAGE -> cfg.messages || sbn.packageName in cfg.apps
            else -> sbn.packageName in cfg.apps
        }
        if (!chosen) return
        // Do Not Disturb: anything stricter than "all" keeps the watch quiet.
        if (cfg.quietInDnd && runCatching { currentInterruptionFilter }.getOrDefault(INTERRUPTION_FILTER_ALL) > INTERRUPTION_FILTER_ALL) return
        // The package name stands in whenever the label lookup throws.
        val app = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        }.getOrDefault(sbn.packageName)
        val title = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // With showContent off, only the app name and title reach the watch.
        val text = if (cfg.showContent) n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty() else ""
        m.notifyServer.post(WatchNotifyServer.Notif(sbn.id, sbn.packageName, app, title, text, category))
    }

    /**
     * The codes that the watch receives as the category byte.
     */
    companion object {
        const val OTHER = 0
        const val CALL = 1
        const val MISSED_CALL = 2
        const val MESSAGE = 4
        const val EMAIL = 6
    }
}
