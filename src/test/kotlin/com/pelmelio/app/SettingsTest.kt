/*
 * Exercises the Settings screen and the guides through AppDriver. The tests cover backup and
 * restore, CSV and PDF exports, Health Connect export with the permission refused and then
 * granted, turning a watch feature on, and a signed test webhook against a local HTTP server. Each
 * test seeds the store or the watch first, then opens Settings with settings() and polls in
 * bounded loops for asynchronous results.
 */
package com.pelmelio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import com.pelmelio.app.data.EcgRecording
import com.pelmelio.app.health.HealthConnectExport
import com.pelmelio.wpp.Setup
import com.pelmelio.wpp.Sync
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pelmelio.host.AppDriver
import standin.watch.StandInWatch.Reading

/** Settings and the guides, through the host. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : WatchTest() {
    @get:Rule val compose = createComposeRule()
    private lateinit var d: AppDriver
    /**
     * Re-read on every access, in epoch seconds.
     */
    private val now get() = System.currentTimeMillis() / 1000


    /** Opens Settings; without a paired watch the wizard is put off first. */
    private fun settings(paired: Boolean = false) {
        // Pairing happens before the app starts, so the wizard does not show.
        if (paired) pair().close()
        d = AppDriver(compose).start()
        if (!paired) { d.waitFor("Not now"); d.tap("Not now") }
        d.waitFor("Readiness")
        d.tap("Settings")
        // Settings is ready once its backup passphrase field shows.
        d.waitFor("Backup passphrase")
    }

    /** Refuses what the app started for a result, as a user backing out of it would. */
    private fun refuse(): Intent {
        // Takes the most recent activity started for a result and answers it with RESULT_CANCELED.
        val started = shadowOf(d.activity).nextStartedActivityForResult
        shadowOf(d.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, Intent())
        d.settle()
        return started.intent
    }

    @Test fun `a backup restored into an emptied store brings the readings back`() {
        val t0 = now - 600
        m.store.addSamples(listOf(Sync.Sample(t0, 60, "heart_rate", 66.0)))
        settings()
        val file = File(app.cacheDir, "b.backup")
        d.tap("Backup passphrase"); d.type("correct horse")
        d.tap("Back up to a file")
        d.pick(file)
        d.waitFor("Backup saved")
        assertEquals("Wrong passphrase, or the file is damaged.",
            runCatching { com.pelmelio.app.core.Backup.inspect(app, Uri.fromFile(file), "wrong horse".toCharArray()) }.exceptionOrNull()?.message)
        // The sample is deleted so its return can only come from the restore.
        m.store.deleteSample("heart_rate", t0)
        assertEquals(null, m.store.latest("heart_rate"))
        d.tap("Restore from a file")
        d.pick(file)
        d.waitFor("Restore this backup?")
        val before = m
        d.tap("Restore")
        // The app's process restarts after a restore: a new manager opens the restored store.
        var t = 0
        // Polls until the shared manager is a new instance, bounded to 300 rounds.
        while (m === before) { check(t++ < 300) { d.screen() }; d.settle(200) }
        assertEquals(66.0, m.store.latest("heart_rate")!!.value, 0.0)
    }

    @Test fun `a CSV export holds the stored samples, and the doctor report is shared as a PDF`() {
        m.store.addSamples(listOf(Sync.Sample(1_700_000_000, 60, "steps", 432.0)))
        // ECG recording that the PDF report places on its second page.
        m.store.addEcg(EcgRecording(0, now - 600, 300, IntArray(3000) { it % 300 }, "Normal", 70.0, true))
        // 40 years old tomorrow
        m.prefs.profile = profile.copy(birthUtc = java.time.LocalDate.now().plusDays(1).minusYears(40).atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond())
        settings()
        val file = File(app.cacheDir, "e.zip")
        d.tap("Export as CSV")
        d.pick(file)
        d.waitFor("CSV export saved.")
        // Reads every zip entry into a map from name to text.
        val csv = ZipInputStream(file.inputStream()).use { z ->
            generateSequence { z.nextEntry }.associate { it.name to z.readBytes().decodeToString() }
        }
        assertTrue(csv.entries.any { (name, text) -> "steps" in name && "432" in text })

        d.tap("30 days")
        d.tap("Share the report (PDF)")
        // Polls, bounded, for the share chooser among the started intents.
        var chooser: Intent? = null
        var t = 0
        while (chooser == null) {
            check(t++ < 300); d.settle(200)
            chooser = d.started.firstOrNull { it.action == Intent.ACTION_CHOOSER }
        }
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", share.type)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertTrue(uri.lastPathSegment!!.startsWith("pelmelio-report-"))
        // Read as windows-1252 so every byte maps to one character and the PDF text can be
        // searched.
        val pdf = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(charset("windows-1252")) }
        assertTrue(pdf.startsWith("%PDF"))
        // A 30-day report starts 29 days before today.
        val from = java.time.LocalDate.now().minusDays(29)
        assertTrue(pdf.contains(from.format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy")) + " – "))
        // The birthday falls tomorrow, so the report still says 39.
        assertTrue(pdf.contains("Ana · age 39 · female"))
        // Two pages in the PDF's page tree.
        assertTrue(pdf.contains("/Count 2"))
        // The ECG strip, marked by its paper speed, comes after the page 2 label.
        assertTrue(pdf.indexOf("25 mm/s") > pdf.indexOf("page 2"))
    }

    @Test fun `Health Connect receives the synced steps once allowed, and nothing while refused`() {
        watch.readings += Reading(now - 1800, "steps", 640.0)
        settings(paired = true)
        d.tap("Export to Health Connect")
        val ask = refuse()
        assertEquals(HealthConnectClient.ACTION_REQUEST_PERMISSIONS, ask.action)
        d.waitFor("Exported 0 records.")
        assertTrue(HealthConnectClient.getOrCreate(app).records.isEmpty())

        shadowOf(app).grantPermissions(*HealthConnectExport.PERMISSIONS.toTypedArray())
        // Resets the export mark to 0 so the next export picks up the synced steps.
        m.prefs.healthConnectUtc = 0
        d.tap("Export now")
        var t = 0
        // Polls, bounded, until a steps record arrives.
        while (HealthConnectClient.getOrCreate(app).records.none { it is StepsRecord }) { check(t++ < 300); d.settle(200) }
        // The watch's 640 steps arrive as one total.
        assertEquals(640L, HealthConnectClient.getOrCreate(app).records.filterIsInstance<StepsRecord>().sumOf { it.count })
    }

    @Test fun `a guide turns its feature on on the watch`() {
        pair().close()
        d = AppDriver(compose).start()
        d.waitFor("Readiness")
        d.tap("Watch"); d.tap("Guides")
        d.waitFor("SpO2 spot check")
        d.tap("ECG")
        d.tap("Turn on ECG")
        d.waitFor("Done: the watch confirmed it.")
        assertTrue("ecg" in m.prefs.tutorialsDone)
        // All of the ECG feature tags must be set on the watch's feature list 0.
        assertTrue(watch.featureTags(0).containsAll(Setup.ECG_FEATURE_TAGS.map { it.toLong() }))
    }

    @Test fun `a test webhook reaches a receiver with a valid signature`() {
        // Signature header and raw body of the last request received.
        var got: Pair<String?, ByteArray>? = null
        // Port 0 lets the system pick a free port. The URL below reads it back.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/hook") { ex ->
                got = ex.requestHeaders.getFirst("X-PelmeLio-Signature") to ex.requestBody.readBytes()
                // Answers 204 with no body.
                ex.sendResponseHeaders(204, -1); ex.close()
            }
            start()
        }
        try {
            settings()
            d.tap("Webhook URL"); d.type("http://127.0.0.1:${server.address.port}/hook")
            d.tap("Signing secret"); d.type("s3cret")
            d.tap("Send a test")
            d.waitFor("Delivered")
            val (sig, body) = got!!
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("s3cret".toByteArray(), "HmacSHA256")) }
            // The expected header is "sha256=" followed by the lowercase hex HMAC-SHA256 of the
            // exact body bytes, keyed with the secret typed above.
            assertEquals("sha256=" + mac.doFinal(body).joinToString("") { "%02x".format(it) }, sig)
        } finally { server.stop(0) }
    }
}
