// Stand-in for androidx.activity's ComponentActivity (Google's Maven repository can't be reached
// here): an android.app.Activity that keeps its Compose content for the host to show, hands Back
// to the BackHandlers in composition, and runs the permission-request and activity-result round
// trips for the result launchers.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf

open class ComponentActivity : Activity() {
    /** The composable content that setContent was given; the host composes it. */
    val content = mutableStateOf<(@Composable () -> Unit)?>(null)

    internal val backCallbacks = mutableListOf<BackCallback>()
    /**
     * Callbacks live only in this instance, so recreation loses them. The androidx registry keeps
     * launched requests across recreation.
     */
    private val pending = mutableMapOf<Int, (Map<String, Boolean>) -> Unit>()
    private val pendingResults = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    private var nextRequest = 1

    internal class BackCallback(var enabled: Boolean, var onBack: () -> Unit)

    internal fun requestPermissions(permissions: Array<String>, onResult: (Map<String, Boolean>) -> Unit) {
        val code = nextRequest++
        pending[code] = onResult
        requestPermissions(permissions, code)
    }

    internal fun startForResult(intent: Intent, onResult: (Int, Intent?) -> Unit) {
        val code = nextRequest++
        pendingResults[code] = onResult
        @Suppress("DEPRECATION") startActivityForResult(intent, code)
    }

    @Deprecated("The launchers get their results here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        pendingResults.remove(requestCode)?.invoke(resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        pending.remove(requestCode)?.invoke(
            permissions.indices.associate { permissions[it] to (grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED) },
        )
    }

    @Deprecated("Back goes to the innermost enabled BackHandler first")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }
}

/** Lays the content out behind transparent system bars. */
fun ComponentActivity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
    @Suppress("DEPRECATION") window.statusBarColor = Color.TRANSPARENT
    @Suppress("DEPRECATION") window.navigationBarColor = Color.TRANSPARENT
}
