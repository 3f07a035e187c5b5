// Part of the host (see AppDriver.kt): Android restarts the app's process after a restore; here
// the process is the test JVM, so the host does what a new process would: the app's singletons
// start afresh and the launcher activity starts, without ending the JVM.
package pelmelio.host

import android.content.Context
import android.content.Intent
import com.pelmelio.app.core.Backup
import com.pelmelio.app.core.WatchManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = Backup::class, isInAndroidSdk = false)
class ProcessRestartShadow {
    @Implementation
    fun restartApp(context: Context) {
        // Clearing WatchManager's instance makes the next WatchManager.get build a fresh one, as a
        // new process would.
        WatchManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // CLEAR_TASK makes the driver destroy every activity before the launcher activity starts.
        context.startActivity(context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
