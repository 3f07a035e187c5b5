/*
 * Shows a modal bottom sheet that explains one InfoTopic, styled from the brand palette in
 * LocalBrand, with the accent colour taken from the topic itself. Inside one scrolling column the
 * sheet shows a header with icon and title, the body text, an optional highlighted "typical" row,
 * an optional "Learn more" link and a fixed disclaimer. Closing is left to the caller through
 * onClose. A static FAQ list of question and answer pairs sits beside it as plain data.
 */
package com.pelmelio.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand

/**
 * Builds the sheet for one topic. The sheet is shown for as long as the caller keeps composing it,
 * so onClose is where the caller should stop showing it.
 */
@Composable
fun InfoSheet(topic: InfoTopic, onClose: () -> Unit) {
    val b = LocalBrand.current
    val ctx = LocalContext.current
    // The accent is worked out once and tints both the header icon and the target icon in the
    // typical row, so the two always match.
    val accent = topic.color(b)
    // skipPartiallyExpanded = true makes the sheet open at full height instead of stopping at a
    // half-expanded state, so more of a long body is visible at once.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Swiping the sheet down or tapping outside it calls onClose. The sheet relies on the caller
    // to remove it.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheet,
        containerColor = b.surface,
    ) {
        // verticalScroll comes before the paddings, so the padding sits inside the scrolling
        // content. navigationBarsPadding comes last and adds the system inset below the 22 dp,
        // which keeps the disclaimer clear of the navigation bar. spacedBy puts 14 dp only between
        // children that are actually composed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(bottom = 22.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The 44 dp tile, a 12 dp gap and the title sit on one line, centred vertically.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(b.raised),
                    contentAlignment = Alignment.Center,
                ) {
                    // The content description is null because the title beside the icon already
                    // names the topic.
                    Icon(topic.icon, null, Modifier.size(24.dp), tint = accent)
                }
                Spacer(Modifier.width(12.dp))
                Text(topic.title, color = b.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

            // The body uses a 22 dp line height at 15 sp, which spaces its paragraphs more loosely
            // than the title.
            Text(topic.body, color = b.soft, fontSize = 15.sp, lineHeight = 22.sp)

            // When typical is null the whole row is skipped, so it leaves no empty gap in the
            // column spacing.
            topic.typical?.let { typical ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(b.raised)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(BrandIcons.target, null, Modifier.size(18.dp), tint = accent)
                    Spacer(Modifier.width(10.dp))
                    Text(typical, color = b.text, fontSize = 14.sp, lineHeight = 19.sp)
                }
            }

            // The privacy topic never shows an external link.
            val link = topic.link?.takeIf { topic != InfoTopic.PRIVACY }
            // When the topic has no link, or is PRIVACY, nothing is composed here.
            if (link != null) {
                // clip comes before clickable so the touch ripple follows the 10 dp rounded
                // corners. The click sends an ACTION_VIEW intent, and the system picks which app
                // opens the link.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both the label and the external icon use the pulse colour, which marks the
                    // row as a link that leaves the app.
                    Text("Learn more", color = b.pulse, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    Icon(BrandIcons.external, null, Modifier.size(16.dp), tint = b.pulse)
                }
            }

            // The disclaimer is shown for every topic, whether or not a link or typical row
            // appears.
            Text(
                "PelmeLio is not a medical device. Talk to a doctor about any health concern.",
                color = b.muted,
                fontSize = 12.sp,
            )
        }
    }
}

/** Frequently asked questions, each paired with its answer. */
val FAQ: List<Pair<String, String>> = listOf(
    "Why does the watch temperature differ from my thermometer?" to
        "The watch estimates body temperature from your skin at the wrist, which runs cooler and changes with the room and your activity. It's best at spotting changes from your own normal (a rise over a few nights) rather than giving the exact number a thermometer would.",
    "How accurate is SpO2 on a watch?" to
        "Usually within a few percent when you keep still and the watch is snug. Cold hands, movement, tattoos and a loose strap make it less reliable. One low reading means little; a pattern means more.",
    "What's a normal resting heart rate?" to
        "For most adults 50–100 beats per minute, lower if you're fit. Your own trend matters most: a rise of 5+ bpm over a few days often comes with poor sleep, stress, alcohol or getting ill.",
    "What is HRV and why does it go up and down?" to
        "Heart-rate variability is the small variation between heartbeats. A relaxed, recovered body varies more (higher HRV). Stress, illness, alcohol and hard training lower it. Compare only with yourself.",
    "Why doesn't the ECG start on my watch?" to
        "ECG must be turned on once: finish the ECG guide (Watch → Guides) and set which wrist you wear the watch on. Then start ECG from the watch and touch the bezel with your other hand.",
    "The watch says I slept less than I think. Why?" to
        "Lying still awake looks a lot like light sleep, and it takes most people 10–20 minutes to fall asleep. Watches estimate stages from movement and heart rate; they're good at totals and trends, less exact minute by minute.",
    "Is my data sent to Withings or anyone else?" to
        "No. PelmeLio talks to the watch directly and keeps your data on this phone. Uploading to a server (yours or sync-service.example) is optional and end-to-end encrypted; Health Connect export and webhooks are also opt-in.",
    "When should I see a doctor?" to
        "PelmeLio isn't a medical device. Talk to a doctor if a result worries you, keeps repeating, or comes with symptoms. Call emergency services for chest pain, fainting, severe shortness of breath or signs of a stroke.",
)
