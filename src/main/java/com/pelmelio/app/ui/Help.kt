/*
 * Builds a scrollable Compose help screen with three parts: rows for metric topics, expandable
 * question cards, and links to guides and a website. Every colour comes from the brand palette in
 * LocalBrand. Navigation goes through LocalNav: a topic row sets nav.info, and the guides row
 * opens Route.Tutorials.
 */
package com.pelmelio.app.ui

import android.content.Intent
import android.net.Uri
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.ui.kit.Divider
import com.pelmelio.app.ui.kit.OCard
import com.pelmelio.app.ui.kit.SectionHeading
import com.pelmelio.app.ui.kit.SettingRow
import com.pelmelio.app.ui.kit.SettingsGroup
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand

/**
 * Help & Learn — the non-technical home for understanding the watch: what
 * each metric means, its typical range, and a short FAQ.
 */
@Composable
fun HelpScreen(m: WatchManager) {
    // b supplies the colour for every text and row below, so the screen follows the active brand
    // theme.
    val b = LocalBrand.current
    val nav = LocalNav.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        DetailHeader("Help & Learn", BrandIcons.book, b.calm)
        Text(
            "What your watch measures, what's normal, and answers to common questions. " +
                "Written for people without a medical background.",
            color = b.muted, fontSize = 14.sp, lineHeight = 20.sp,
        )

        SectionHeading("What the numbers mean")
        SettingsGroup {
            // Drops two topics from the metrics list and keeps every other InfoTopic in
            // declaration order.
            val topics = InfoTopic.entries.filter { it != InfoTopic.PRIVACY && it != InfoTopic.STAY_CONNECTED }
            topics.forEachIndexed { i, t ->
                if (i > 0) Divider()
                // The subtitle shows the topic's typical range. A tap stores the topic in nav.info
                // for the detail view.
                SettingRow(t.icon, t.title, t.typical, t.color(b), onClick = { nav.info = t })
            }
        }

        SectionHeading("Questions")
        for ((q, a) in FAQ) {
            // Calling remember inside the loop gives each FAQ entry its own open flag, so the
            // cards expand and collapse independently.
            var open by remember { mutableStateOf(false) }
            OCard(
                Modifier.fillMaxWidth(),
                padding = 14.dp,
                onClick = { open = !open },
            ) {
                Text(q, color = b.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The answer is composed only while open is true. Each tap on the card flips it.
                if (open) Text(a, color = b.soft, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }

        SectionHeading("More help")
        // The context is captured during composition because startActivity runs later, inside the
        // click lambda.
        val ctx = LocalContext.current
        SettingsGroup {
            SettingRow(BrandIcons.book, "Feature guides", "ECG, SpO2, sleep and more, step by step",
                b.calm, onClick = { nav.open(Route.Tutorials) })
            Divider()
            // ACTION_VIEW with a web URI hands the site to an external app instead of showing it
            // on this screen.
            SettingRow(BrandIcons.external, "pulseband.example", "Website: news, downloads and help",
                b.pulse, onClick = {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://pulseband.example")))
                })
        }
        Text(
            "Pulseband is not a medical device. In an emergency, call your local emergency number.",
            color = b.muted, fontSize = 12.sp,
        )
        // Adds 8dp after the disclaimer, on top of the 10dp item spacing and 12dp vertical
        // padding.
        Spacer(Modifier.size(8.dp))
    }
}
