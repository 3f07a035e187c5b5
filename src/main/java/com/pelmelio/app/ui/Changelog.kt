/*
 * Keeps a hard-coded list of release notes and renders it as a scrollable page with one card per
 * release and one check-marked row per item. unseenReleases compares each release's build number
 * against a stored last-seen build, so callers can tell which notes are new. ChangelogScreen
 * writes that stored value when it enters composition, so the same releases stop counting as
 * unseen afterwards. RELEASES must stay ordered by descending build, because the screen shows it
 * in list order and treats first() as the newest build; an empty list would make first() throw.
 */
package com.pelmelio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelmelio.app.BuildConfig
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.ui.kit.OCard
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand

/** Release notes for the What's new page, newest first. */
val RELEASES = listOf(
    Release(416750, "10 Oct 2026", "Backups, and notifications fixed", listOf(
        "Backup and restore (Settings): one encrypted file with your whole history, settings and the watch's keys. Restore on a new phone and keep using the same watch. New watch? Your history stays.",
        "Export everything as CSV for spreadsheets.",
        "Watch notifications: the switch now turns notifications on and off on the watch itself (the watch had them switched off), and Diagnostics shows the watch's switch.",
        "Diagnostics: raw SpO2 signal data no longer floods the log.",
    )),
    Release(416736, "10 Oct 2026", "Insights, reminders and notifications", listOf(
        "Notifications on your watch (beta): calls, messages and apps you choose, sent straight to the watch.",
        "\"Are you OK?\" check-in: after a long time without movement the watch buzzes and asks; caregivers are alerted only if nobody answers.",
        "Early illness warning when temperature, resting heart rate and HRV drift together.",
        "Journal: tag your days and see what affects your sleep and HRV.",
        "Reminders for moving, water, bedtime and medication, with a buzz on the watch.",
        "Hourly buzz: one short vibration on the watch at every full hour (on/off, with quiet hours).",
        "Battery page with history, analysis and charge counters (from the Watch tab).",
        "Streaks, walk records and a fitness estimate (VO2max) from your walks.",
        "Home-screen widget and a Start walk quick-settings tile.",
        "Doctor report as a PDF: summary, trends, ECG strips and alerts.",
    )),
    Release(416655, "10 Oct 2026", "More watches, and what's new", listOf(
        "Works with other Withings watches, not just ScanWatch 2. Untested models can be paired and are marked as such.",
        "This What's new page, also shown once after each update.",
        "All tiles on Today now line up at the same height.",
        "Our new home is heartkey.example (website, downloads and the hosted server).",
    )),
    Release(416640, "10 Oct 2026", "Weight, walks and readiness", listOf(
        "Weight log with a smooth trend line, weekly rate, BMI, goal date, tips and a morning reminder. Your latest weight also keeps the watch's calorie estimates accurate.",
        "GPS walks: real distance, pace and climb, heart rate from your watch, stride calibration and GPX export. Car, bus and train rides are detected and left out.",
        "Choose the walk map in Settings: private (default), OpenStreetMap, or open in Google Maps.",
        "Readiness score and plain-language insights each morning, compared with your own normal.",
        "Help & Learn: what every number means, what's normal, and common questions.",
        "Webhooks to Home Assistant, ntfy or any URL for alerts, walks and weight.",
        "Height in feet and inches, weight in pounds when you use US units.",
    )),
    Release(416560, "10 Oct 2026", "A new look, and a new name", listOf(
        "Brand-new design with icons, micro graphs on every tile and detail pages with Day / Week / Month charts.",
        "Tap ⓘ anywhere for a plain explanation.",
        "New name: PelmeLio. New icon: a heartbeat running into a keyhole.",
        "Syncing is silent now: no more banners every time it syncs.",
    )),
    Release(416530, "10 Oct 2026", "ECG, units and Health Connect", listOf(
        "ECG turns on after its guide (it needed one more setting on the watch).",
        "One Metric / US setting for the whole app and the watch.",
        "Optional, write-only export to Android Health Connect.",
        "Pairing finishes setup correctly, so the watch never gets stuck on the Bluetooth screen.",
    )),
    Release(416490, "10 Oct 2026", "Always in sync", listOf(
        "Stays connected to your watch in the background, like the official app, so it syncs on its own.",
        "The watch no longer keeps asking for a sync.",
    )),
)

/**
 * build is the only field compared numerically, against the stored last-seen build; date is
 * display text and is never parsed, so its format is free.
 */
data class Release(val build: Int, val date: String, val title: String, val items: List<String>)

/**
 * Keeps only releases strictly newer than lastSeen, in list order. For example, lastSeen 416640
 * yields 416750, 416736 and 416655, while a release whose build equals lastSeen is excluded;
 * lastSeen 0 yields all seven.
 */
fun unseenReleases(lastSeen: Int): List<Release> = RELEASES.filter { it.build > lastSeen }

/**
 * The effect below is keyed on Unit, so it runs once each time the screen enters composition, not
 * on recomposition. maxOf stores whichever is higher, the installed version code or the top
 * release's build. With a version code of 416700, it stores 416750, so unseenReleases then returns
 * nothing.
 */
@Composable
fun ChangelogScreen(m: WatchManager) {
    // b supplies the palette colors used for every text, icon and tint on the page.
    val b = LocalBrand.current
    // Opening this page marks every listed release as read.
    LaunchedEffect(Unit) { m.prefs.lastSeenBuild = maxOf(BuildConfig.VERSION_CODE, RELEASES.first().build) }
    // The whole column scrolls as one, so every card is composed at once rather than lazily.
    // Padding sits inside the scroll, so it scrolls with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
    ) {
        DetailHeader("What's new", BrandIcons.bolt, b.move)
        // This shows the version name, while the unseen check relies on version codes and release
        // builds, so the two can read differently.
        Text("You're on PelmeLio ${BuildConfig.VERSION_NAME}.", color = b.muted, fontSize = 14.sp)
        // Cards appear in exactly the list's order, so newest first only holds while RELEASES is
        // kept sorted.
        RELEASES.forEach { r ->
            OCard(Modifier.fillMaxWidth()) {
                Text(r.title, color = b.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(r.date, color = b.muted, fontSize = 12.sp)
                r.items.forEach { item ->
                    Row(verticalAlignment = Alignment.Top) {
                        // A null description marks the check as decorative, so screen readers
                        // announce only the item text. The 2 dp top padding inside the 16 dp box
                        // nudges the glyph down toward the first line of the 20 sp-high text.
                        Icon(BrandIcons.check, contentDescription = null, tint = b.move, modifier = Modifier.size(16.dp).padding(top = 2.dp))
                        Spacer(Modifier.width(8.dp))
                        // Long items wrap, and the Row's top alignment keeps the check beside the
                        // first line rather than centred on the block.
                        Text(item, color = b.soft, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                }
            }
        }
        // The bottom gap below the last card adds up to 32 dp: 12 dp of spacing, this 8 dp spacer
        // and 12 dp of vertical padding.
        Spacer(Modifier.size(8.dp))
    }
}
