/*
 * Shows one static, scrollable screen of Health Connect privacy text, with a button that closes
 * it. onCreate builds the Compose tree inside the app theme, and the body text comes from the
 * PRIVACY constant in the companion object, so changing the wording only means editing that
 * string.
 */
package com.pelmelio.app.health

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelmelio.app.ui.theme.PelmeLioTheme

/** Explains what PelmeLio writes to Health Connect. */
class HealthPrivacyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PelmeLioTheme {
                Surface(Modifier.fillMaxSize()) {
                    // verticalScroll is applied before padding, so the padding sits inside the
                    // scrolled content and long text scrolls past the screen edge instead of being
                    // clipped.
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp)) {
                        Text("PelmeLio and Health Connect", style = MaterialTheme.typography.headlineSmall)
                        Text(PRIVACY, Modifier.padding(top = 16.dp))
                        // finish() closes this activity and returns to whatever launched it; no
                        // result is set.
                        Button(onClick = { finish() }, modifier = Modifier.padding(top = 24.dp)) { Text("Back") }
                    }
                }
            }
        }
    }

    /**
     * PRIVACY is a compile-time constant, so other code can read it without an instance of this
     * activity.
     */
    companion object {
        // Body text of the screen.
        const val PRIVACY: String =
            "PelmeLio only writes to Health Connect, and only after you turn it on. It writes your watch's steps, " +
            "distance, active calories, heart rate, heart-rate variability, SpO2, temperature, breathing rate, sleep, your " +
            "logged weight and your walks (as exercise sessions, without the GPS route). It never reads anything from Health " +
            "Connect.\n\nHealth Connect keeps this data on your phone. Other apps you allow in Health Connect can read it, so " +
            "grant access there only to apps you trust.\n\nPelmeLio sends no health data to Withings or anyone else. Turn " +
            "the export off any time in PelmeLio → Settings → Health Connect; data already written stays in Health Connect " +
            "until you delete it there."
    }
}
