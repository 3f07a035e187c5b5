/*
 * Drives phone-GPS walk recording and lists the stored walks. `WalksScreen` observes
 * `WalkRecorder.live`: while that flow holds a walk, the screen shows its live figures and a Stop
 * button, and while it is null it offers Start behind a fine-location permission check. The stored
 * list reloads when the data version changes or a recording starts or stops. `WalkDetailScreen`
 * loads one walk by id, draws its points, and can open the route in maps or delete the walk.
 * Deleting bumps the shared data version so that screens keyed on it reload.
 */
package com.pelmelio.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.ui.kit.BigValue
import com.pelmelio.app.ui.kit.EmptyState
import com.pelmelio.app.ui.kit.MetricLabel
import com.pelmelio.app.ui.kit.OCard
import com.pelmelio.app.ui.kit.PrimaryButton
import com.pelmelio.app.ui.kit.SectionHeading
import com.pelmelio.app.ui.kit.SettingRow
import com.pelmelio.app.ui.kit.SettingsGroup
import com.pelmelio.app.ui.kit.Stat
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand
import com.pelmelio.app.walk.Mode
import com.pelmelio.app.walk.RouteMap
import com.pelmelio.app.walk.WalkRecorder
import com.pelmelio.app.walk.googleMapsUrl

/**
 * Metres to kilometres with two decimals: 1234.0 becomes "1.23".
 */
private fun km(m: Double) = "%.2f".format(m / 1000)

/** Pace as min:ss per km, or "–" before a few metres are covered. */
private fun pace(distanceM: Double, movingS: Long) =
    if (distanceM < 10) "–" else (movingS / (distanceM / 1000)).toLong().let { "${it / 60}:${"%02d".format(it % 60)}" }

/** Walks: start and stop a recording with the phone's GPS, the live walk, and the stored walks. */
@Composable
fun WalksScreen(m: WatchManager) {
    val b = LocalBrand.current; val nav = LocalNav.current; val ctx = LocalContext.current
    val live by WalkRecorder.live.collectAsState()
    val version by m.dataVersion.collectAsState()
    // `live == null` is a key, so the list reloads when a recording stops, even if `dataVersion`
    // has not been bumped.
    val walks = remember(version, live == null) { m.store.walks() }
    // Recording starts from the callback only if fine location was granted; a denial leaves the
    // screen unchanged.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true) WalkRecorder.start(ctx)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DetailHeader("Walks", BrandIcons.distance, b.move)
        // Copied to a local so the delegated state value can be smart-cast to non-null below.
        val l = live
        if (l != null) {
            OCard(Modifier.fillMaxWidth(), padding = 20.dp) {
                // RUN, VEHICLE and STILL get their own words; any other mode reads as walking.
                MetricLabel(BrandIcons.distance, "Recording", b.move, trailing = when (l.mode) {
                    Mode.RUN -> "running"; Mode.VEHICLE -> "in a vehicle"; Mode.STILL -> "still"; else -> "walking" }, accent = true)
                BigValue(km(l.distanceM), "km", 44)
                Row(Modifier.fillMaxWidth()) {
                    Stat("Time", dur(l.elapsedS), Modifier.weight(1f))
                    // Pace uses moving time, not elapsed time: 2000 m in 1200 s moving gives 600 s
                    // per km, shown as "10:00". Under 10 m it shows "–".
                    Stat("Pace /km", pace(l.distanceM, l.movingS), Modifier.weight(1f))
                    Stat("Steps", l.steps.toString(), Modifier.weight(1f))
                }
                PrimaryButton("Stop", BrandIcons.check, Modifier.fillMaxWidth()) { WalkRecorder.stop(ctx) }
            }
        } else {
            PrimaryButton("Start a walk", BrandIcons.distance, Modifier.fillMaxWidth()) {
                // With the permission already granted, recording starts immediately; otherwise the
                // launcher asks, and its callback starts the recording.
                if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) WalkRecorder.start(ctx)
                else ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            }
            Text("The route is recorded with the phone's GPS while the notification shows.", color = b.muted, fontSize = 12.sp)
        }
        // The stride line appears only when `strideM` returns a value.
        m.strideM()?.let { Text("Your stride: %.2f m, measured from your walks.".format(it), color = b.soft, fontSize = 13.sp) }
        SectionHeading("Your walks")
        if (walks.isEmpty()) EmptyState(BrandIcons.distance, "No walks yet", "Start one above.", b.move)
        else SettingsGroup {
            // Each row shows the distance and moving time, with the start time underneath, and
            // opens that walk's detail route by id.
            walks.forEach { w ->
                SettingRow(BrandIcons.distance, "${km(w.distanceM)} km · ${dur(w.movingS)}", fmtTime(w.start), b.move,
                    onClick = { nav.open(Route.Walk(w.id)) })
            }
        }
    }
}

/** One walk: its figures and its route, and a way to open it in maps. */
@Composable
fun WalkDetailScreen(m: WatchManager, id: Long) {
    val b = LocalBrand.current; val nav = LocalNav.current; val ctx = LocalContext.current
    // Keyed on `id` only, so the walk and its points load once per id and do not follow
    // `dataVersion`.
    val w = remember(id) { m.store.walk(id) }
    val points = remember(id) { m.store.walkPoints(id) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DetailHeader("Walk", BrandIcons.distance, b.move)
        // A missing walk shows a notice, and `return@Column` skips the figures, map and actions.
        if (w == null) { Text("This walk is no longer stored.", color = b.muted); return@Column }
        OCard(Modifier.fillMaxWidth()) {
            Text(fmtTime(w.start), color = b.muted, fontSize = 13.sp)
            BigValue(km(w.distanceM), "km")
            Row(Modifier.fillMaxWidth()) {
                Stat("Moving", dur(w.movingS), Modifier.weight(1f))
                Stat("Pace /km", pace(w.distanceM, w.movingS), Modifier.weight(1f))
                Stat("Steps", w.steps.toString(), Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth()) {
                Stat("Climb", "%.0f m".format(w.ascentM), Modifier.weight(1f))
                // Distance spent in a vehicle, converted from metres to kilometres with one
                // decimal.
                Stat("In a vehicle", "%.1f km".format(w.vehicleM / 1000), Modifier.weight(1f))
                // With no `endedBy` value, the stat shows "–".
                Stat("Ended", w.endedBy ?: "–", Modifier.weight(1f))
            }
        }
        RouteMap(points, m.prefs.mapStyle, Modifier.fillMaxWidth())
        SettingsGroup {
            // The maps row appears only when `googleMapsUrl` builds a URL from the points.
            googleMapsUrl(points)?.let { url ->
                SettingRow(BrandIcons.external, "Open in maps", "Directions along this route", b.air,
                    onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) })
            }
            // The delete, the version bump and the navigation back run in that order, so the Walks
            // list is keyed to reload before it is shown again.
            SettingRow(BrandIcons.distance, "Delete this walk", null, b.alarm, true,
                onClick = { m.store.deleteWalk(id); m.dataVersion.value += 1; nav.back() })
        }
    }
}
