// Stand-in for androidx.core's ContextCompat (Google's Maven repository can't be reached here):
// the platform calls it wraps, on the app's minimum SDK 26 and above.
package androidx.core.content

import android.content.Context
import android.content.Intent

object ContextCompat {
    @JvmStatic fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    @JvmStatic fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
