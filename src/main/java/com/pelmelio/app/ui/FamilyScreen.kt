/*
 * The Family tab. With a server account linked, it fetches the caregivers from the server and
 * lists them; without one, it offers a button that leads to Settings to link. Below that it shows
 * a toggle for the inactivity check-in rule, which writes back to prefs, and the 50 stored alerts
 * with each row coloured by severity. The alerts and the caregiver fetch both refresh when
 * dataVersion changes.
 */
package com.pelmelio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.alerts.Rule
import com.pelmelio.alerts.Severity
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.ui.kit.EmptyState
import com.pelmelio.app.ui.kit.PrimaryButton
import com.pelmelio.app.ui.kit.RoundIcon
import com.pelmelio.app.ui.kit.ScreenTitle
import com.pelmelio.app.ui.kit.SectionHeading
import com.pelmelio.app.ui.kit.SettingRow
import com.pelmelio.app.ui.kit.SettingsGroup
import com.pelmelio.app.ui.kit.ToggleRow
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand

/** Family: who sees the encrypted data and alerts through the server account, and the alerts sent. */
@Composable
fun FamilyScreen(m: WatchManager) {
    val b = LocalBrand.current; val nav = LocalNav.current
    val version by m.dataVersion.collectAsState()
    val alerts = remember(version) { m.store.alerts(50) }
    // Null means not loaded yet, which is kept apart from an empty list; the three-way when below
    // relies on this.
    var caregivers by remember { mutableStateOf<List<String>?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Read on each recomposition and not observed.
    val linked = m.account.serverConfigured
    // Keyed on linked and version, so a change restarts the fetch; when client() is null nothing
    // is fetched and caregivers keeps its value.
    LaunchedEffect(linked, version) {
        val c = m.account.client() ?: return@LaunchedEffect
        // Only the first element of each pair is shown; success also clears an earlier error,
        // while failure keeps the previous list and shows the message.
        runCatching { c.caregivers().map { it.first } }.onSuccess { caregivers = it; problem = null }
            .onFailure { problem = "Couldn't reach the server: ${it.message}" }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenTitle("Family", trailing = { RoundIcon(BrandIcons.info, "About privacy", onClick = { nav.info = InfoTopic.PRIVACY }) })
        if (!linked) {
            EmptyState(BrandIcons.family, "Share with family",
                "Link a server account (your own, or a hosted one) to let caregivers see your readings and get your health alerts. " +
                    "Everything is encrypted on this phone first.", b.calm)
            PrimaryButton("Link a server", BrandIcons.lock, Modifier.fillMaxWidth()) { nav.open(Route.Settings) }
        } else {
            SectionHeading("Caregivers")
            problem?.let { Text(it, color = b.alarm, fontSize = 13.sp) }
            val list = caregivers
            when {
                list == null -> Text("Loading…", color = b.muted)
                list.isEmpty() -> Text("No caregivers yet. Invite them from the server's family page.", color = b.muted)
                else -> SettingsGroup { list.forEach { SettingRow(BrandIcons.family, it, "gets your alerts", b.calm) } }
            }
        }
        SectionHeading("Alerts")
        // Remembered without a key, so prefs are read once; the local copy makes the toggle update
        // at once.
        var rules by remember { mutableStateOf(m.prefs.rules) }
        // Only the first Inactive rule gets a toggle; with none, the group is not shown.
        rules.rules.filterIsInstance<Rule.Inactive>().firstOrNull()?.let { r ->
            SettingsGroup {
                ToggleRow(BrandIcons.alerts, "\"Are you OK?\" check-in",
                    "After ${r.hours} h without movement, between ${r.fromHour}:00 and ${r.toHour}:00", r.enabled, b.warm) { on ->
                    rules = rules.copy(rules = rules.rules.map { if (it is Rule.Inactive) it.copy(enabled = on) else it })
                    m.prefs.rules = rules
                }
            }
        }
        if (alerts.isEmpty()) Text("No alerts so far.", color = b.muted)
        else SettingsGroup {
            // URGENT rows use the alarm colour, WARNING the warm one, INFO the muted one.
            alerts.forEach { a ->
                SettingRow(BrandIcons.alerts, a.message, fmtTime(a.utc) + " · " + a.severity.name.lowercase(),
                    when (a.severity) { Severity.URGENT -> b.alarm; Severity.WARNING -> b.warm; Severity.INFO -> b.muted })
            }
        }
    }
}
