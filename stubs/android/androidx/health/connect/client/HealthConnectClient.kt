// Stand-in for the Health Connect client (androidx.health.connect.client; Google's Maven
// repository can't be reached here). Health Connect is another app on the phone, so this is a
// plain stand-in for it: it is there from Android 14 on, its granted permissions are the health
// permissions that the platform has granted this app, and insertRecords keeps what was written
// in [records] so that a run can read back what was exported.
package androidx.health.connect.client

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import android.content.pm.PackageManager
import android.os.Build
import androidx.health.connect.client.records.Record

class HealthConnectClient private constructor(private val context: Context) {
    val permissionController = PermissionController(context)

    private val kept = mutableListOf<Record>()

    /** Everything inserted so far, oldest first. */
    val records: List<Record> get() = synchronized(kept) { kept.toList() }

    class PermissionController(private val context: Context) {
        suspend fun getGrantedPermissions(): Set<String> {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            return info.requestedPermissions.orEmpty()
                .filter { it.startsWith("android.permission.health.") && context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
                .toSet()
        }

        companion object {
            /** Health Connect's own screen asks for the permissions and answers with those granted. */
            fun createRequestPermissionResultContract(): ActivityResultContract<Set<String>, Set<String>> =
                object : ActivityResultContract<Set<String>, Set<String>>() {
                    override fun createIntent(context: Context, input: Set<String>) =
                        Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, input.toTypedArray())

                    override fun parseResult(resultCode: Int, intent: Intent?): Set<String> =
                        intent?.getStringArrayExtra(EXTRA_PERMISSIONS)?.toSet().orEmpty()
                }
        }
    }

    suspend fun insertRecords(records: List<Record>) {
        synchronized(kept) { kept += records }
    }

    companion object {
        const val ACTION_REQUEST_PERMISSIONS = "androidx.health.ACTION_REQUEST_PERMISSIONS"
        const val EXTRA_PERMISSIONS = "androidx.health.EXTRA_PERMISSIONS"
        const val SDK_UNAVAILABLE = 0
        const val SDK_AVAILABLE = 1

        private var client: HealthConnectClient? = null

        @JvmStatic fun getSdkStatus(context: Context): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) SDK_AVAILABLE else SDK_UNAVAILABLE

        @JvmStatic @Synchronized fun getOrCreate(context: Context): HealthConnectClient {
            check(getSdkStatus(context) == SDK_AVAILABLE) { "Health Connect is not available" }
            return client?.takeIf { it.context === context.applicationContext }
                ?: HealthConnectClient(context.applicationContext).also { client = it }
        }
    }
}
