/*
 * Compose settings screen for forwarding phone notifications to a watch through WatchManager. It
 * keeps a local copy of Prefs.watchNotify, and every toggle routes a modified copy through save,
 * which updates that copy, persists it and calls applyWatchNotify. A 2-second tick re-reads
 * whether PhoneNotificationListener has notification access, and shows a banner linking to the
 * system settings while it does not. The screen also lists launcher apps for per-app selection and
 * can post a test notification through m.notifyServer.
 */
package com.pelmelio.app.ui

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.data.Prefs
import com.pelmelio.app.notify.PhoneNotificationListener
import com.pelmelio.app.notify.WatchNotifyServer
import com.pelmelio.app.ui.kit.Banner
import com.pelmelio.app.ui.kit.Divider
import com.pelmelio.app.ui.kit.PrimaryButton
import com.pelmelio.app.ui.kit.SectionHeading
import com.pelmelio.app.ui.kit.SettingsGroup
import com.pelmelio.app.ui.kit.ToggleRow
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand
import kotlinx.coroutines.delay

@Composable
fun WatchNotifyScreen(m: WatchManager) {
    val b = LocalBrand.current
    val ctx = LocalContext.current
    // Seeded once from prefs, because remember has no key; from then on, only save changes it
    // while the screen stays composed.
    var cfg by remember { mutableStateOf(m.prefs.watchNotify) }
    val watchSwitch by m.watchNotifyStatus.collectAsState()

    // Re-check notification access every 2 s (e.g. after a Settings round-trip).
    var tick by remember { mutableStateOf(0) }
    // Runs while the screen is in composition and is cancelled when it leaves. Each increment
    // changes the key of the remember below and forces a fresh settings read.
    LaunchedEffect(Unit) {
        while (true) { delay(2000); tick++ }
    }
    // The secure setting holds the enabled listeners' flattened component names; a null value
    // means none is enabled and yields false. This is a substring check against this app's
    // listener name.
    val access = remember(tick) {
        val flat = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners")
        flat != null && flat.contains(
            ComponentName(ctx, PhoneNotificationListener::class.java).flattenToString()
        )
    }

    // Launcher apps for the per-app checklist, loaded on screen open;
    // the chosen package set is stored in Prefs.watchNotify.apps.
    val apps = remember {
        val pm = ctx.packageManager
        // Maps each launcher activity to (package, label). distinctBy keeps the first entry per
        // package, so an app with several launcher activities is listed once. The app's own
        // package is excluded, and the list is sorted by lowercased label, so "alpha" comes before
        // "Beta".
        pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
        ).map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .distinctBy { it.first }
            .filter { it.first != ctx.packageName }
            .sortedWith(compareBy { it.second.lowercase() })
    }

    // Callers pass cfg.copy(...) with one field changed, so every other setting carries over. cfg
    // is assigned first so the UI reflects the change, then it is persisted, and applyWatchNotify
    // runs only after the write.
    fun save(n: Prefs.WatchNotify) {
        cfg = n
        m.prefs.watchNotify = n
        m.applyWatchNotify()
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        DetailHeader("Notifications on watch", BrandIcons.alerts, b.pulse)
        Text(
            "Calls, messages and the apps you choose appear on your watch. " +
                "Everything goes straight to the watch over Bluetooth; nothing leaves " +
                "your phone otherwise. Beta.",
            color = b.muted, fontSize = 14.sp, lineHeight = 20.sp,
        )

        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an Activity context.
        if (!access) {
            Banner(
                BrandIcons.lock, "Allow notification access",
                "Android needs your OK before PelmeLio can read notifications to pass them to the watch.",
                b.warm, { ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }, "Open",
            )
        }

        SettingsGroup {
            // Order sets precedence: a disabled config shows "Off" even if the server is still
            // subscribed or running. Otherwise a subscribed watch wins over a merely running
            // server.
            val s = when {
                !cfg.enabled -> "Off"
                m.notifyServer.watchSubscribed -> "Watch connected ✓"
                m.notifyServer.running -> "Waiting for the watch to connect (reconnect it or wait a minute)"
                else -> "Starting…"
            }
            ToggleRow(
                BrandIcons.watch, "Notifications on the watch", s, cfg.enabled, b.pulse,
                { save(cfg.copy(enabled = it)) },
            )
        }
        Text(
            "This switch turns notifications on or off on the watch itself, and starts or stops " +
                "the phone side. Now: $watchSwitch.",
            color = b.muted, fontSize = 12.sp, lineHeight = 17.sp,
        )

        SectionHeading("What to send")
        SettingsGroup {
            ToggleRow(
                BrandIcons.phone, "Calls", "Incoming and missed calls",
                cfg.calls, b.move, { save(cfg.copy(calls = it)) },
            )
            Divider()
            ToggleRow(
                BrandIcons.book, "Messages", "Your SMS app and messaging notifications",
                cfg.messages, b.air, { save(cfg.copy(messages = it)) },
            )
            Divider()
            ToggleRow(
                BrandIcons.info, "Show message text", "Off: only the sender and app appear on the watch",
                cfg.showContent, b.soft, { save(cfg.copy(showContent = it)) },
            )
            Divider()
            ToggleRow(
                BrandIcons.sleep, "Quiet during Do Not Disturb", "Nothing is sent while Do Not Disturb is on",
                cfg.quietInDnd, b.night, { save(cfg.copy(quietInDnd = it)) },
            )
        }

        // Disabled while cfg.enabled is false. The id is epoch seconds truncated to Int, so two
        // taps within the same second reuse the same id.
        PrimaryButton(
            "Send a test notification", BrandIcons.alerts, Modifier.fillMaxWidth(),
            enabled = cfg.enabled, onClick = {
                m.notifyServer.post(WatchNotifyServer.Notif(
                    (System.currentTimeMillis() / 1000).toInt(),
                    ctx.packageName,
                    "PelmeLio",
                    "Test",
                    "Notifications on your watch work.",
                    4,
                ))
            },
        )

        SectionHeading("Other apps")
        SettingsGroup {
            // A divider goes before every row except the first, so none sits above the top row.
            apps.forEachIndexed { i, (pkg, label) ->
                if (i > 0) Divider()
                // Checked when the package is in cfg.apps. Toggling adds or removes only that
                // package and saves the whole config.
                ToggleRow(
                    BrandIcons.alerts, label, null,
                    pkg in cfg.apps,
                    onCheckedChange = { on ->
                        save(cfg.copy(apps = if (on) cfg.apps + pkg else cfg.apps - pkg))
                    },
                )
            }
        }
        Spacer(Modifier.size(8.dp))
    }
}
