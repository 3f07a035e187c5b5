// Stand-in for androidx.core's NotificationCompat (Google's Maven repository can't be reached
// here): a builder over the platform's Notification.Builder, on SDK 26 and above.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_MIN = -2

    class Builder(context: Context, channelId: String) {
        private val b = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setContentIntent(intent: PendingIntent?) = apply { b.setContentIntent(intent) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setAutoCancel(autoCancel: Boolean) = apply { b.setAutoCancel(autoCancel) }
        @Suppress("DEPRECATION") fun addAction(icon: Int, title: CharSequence, intent: PendingIntent) = apply { b.addAction(icon, title, intent) }
        @Suppress("DEPRECATION") fun setPriority(priority: Int) = apply { b.setPriority(priority) }
        fun build(): Notification = b.build()
    }
}
