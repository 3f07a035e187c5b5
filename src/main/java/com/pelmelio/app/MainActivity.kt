/*
 * Hosts the app's one Compose screen and locks it behind runtime Bluetooth permissions. Once those
 * are granted it shows AppUi bound to the shared WatchManager; until then it shows an explanation
 * and a Grant button that requests the whole permission list. onCreate and onNewIntent both pass
 * their intent to handleAction, so a start_walk extra sets DeepLink.startWalk whether the activity
 * is new or reused. onStart and onStop toggle manager.foreground, and onStart reconnects only when
 * a watch address is stored and the permissions are held.
 */
package com.pelmelio.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.remind.Reminders
import com.pelmelio.app.service.KeepAliveService
import com.pelmelio.app.ui.AppUi
import com.pelmelio.app.ui.DeepLink
import com.pelmelio.app.ui.theme.PelmeLioTheme
import com.pelmelio.app.work.ReminderWorker
import com.pelmelio.app.work.SyncWorker

class MainActivity : ComponentActivity() {
    private val manager: WatchManager by lazy { WatchManager.get(this) }

    /**
     * The list depends on API level. On 31 and above it holds BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT, and below 31 it holds ACCESS_FINE_LOCATION. POST_NOTIFICATIONS is added
     * only on 33 and above, so API 30 asks for one permission and API 34 asks for three.
     */
    private val permissions: Array<String> = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            @Suppress("DEPRECATION") add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }.toTypedArray()

    /**
     * The check runs against the system on each call instead of being cached, so a grant from the
     * dialog or from system settings is seen on the next call.
     */
    private fun bluetoothGranted(): Boolean {
        // only the Bluetooth/location ones gate the app — notifications are optional
        // and shouldn't lock the app if denied
        val required = permissions.filter { it != Manifest.permission.POST_NOTIFICATIONS }
        // The filtered list is never empty because one of the two branches always adds a
        // permission, so all cannot pass vacuously.
        return required.all {
            ContextCompat.checkSelfPermission(this, it) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // the launching intent may carry a deep-link action (start_walk)
        handleAction(intent)

        enableEdgeToEdge()
        // schedule the background workers and the daily reminders
        SyncWorker.schedule(this)
        ReminderWorker.schedule(this)
        // These run on every onCreate, including recreation after a configuration change.
        Reminders.schedule(this)
        setContent {
            PelmeLioTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // remember keeps the value across recompositions, and after that only the
                    // launcher callback below updates it.
                    var granted by remember { mutableStateOf(bluetoothGranted()) }
                    val ask = rememberLauncherForActivityResult(
                        ActivityResultContracts.RequestMultiplePermissions()
                    ) { granted = bluetoothGranted() }
                    if (granted) {
                        AppUi(manager)
                    } else {
                        Column(Modifier.padding(24.dp), Arrangement.Top, Alignment.Start) {
                            Text(
                                "PelmeLio talks to your watch over Bluetooth. It needs the " +
                                    "Nearby devices permission (it never uses your location), and " +
                                    "notifications for battery and health alerts."
                            )
                            Button(onClick = { ask.launch(permissions) }, modifier = Modifier.padding(top = 16.dp)) {
                                Text("Grant")
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAction(intent)
    }

    private fun handleAction(intent: Intent?) {
        // A null intent or a missing extra compares false and leaves the flag alone; this code
        // only ever sets it true.
        if (intent?.getStringExtra(EXTRA_ACTION) == ACTION_START_WALK) DeepLink.startWalk = true
    }

    override fun onStart() {
        super.onStart()
        manager.foreground = true
        // sync and reconnect every time the app comes to the foreground with a paired watch
        val paired = manager.prefs.watchMac != null
        if (paired && bluetoothGranted()) {
            manager.autoSync()
            manager.connect()
            KeepAliveService.apply(this)
        }
    }

    /**
     * Pairs with onStart, clearing foreground once the activity is no longer visible.
     */
    override fun onStop() { super.onStop(); manager.foreground = false }

    companion object {
        const val EXTRA_ACTION = "com.pelmelio.app.ACTION"
        const val ACTION_START_WALK = "start_walk"
    }
}
