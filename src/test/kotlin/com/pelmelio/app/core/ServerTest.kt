/*
 * Links the app to a local server whose whole state is a temp directory. The test plays the
 * caregiver by reading and writing that directory directly. Linking publishes the device's key.
 * Syncs and alerts then leave encrypted files, which the test opens with the account's master key
 * or the caregiver's key pair. Commands flow the other way: the test drops a sealed command file,
 * the app runs it on the watch and leaves a sealed result.
 */
package com.pelmelio.app.core

import com.pelmelio.alerts.Alert
import com.pelmelio.alerts.Severity
import com.pelmelio.app.WatchTest
import com.pelmelio.app.data.ServerMode
import com.pelmelio.app.ui.serverSectionLink
import com.pelmelio.control.Command
import com.pelmelio.crypto.Crypto
import com.pelmelio.crypto.Records
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.nio.file.Files
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer
import standin.watch.StandInWatch.Reading

/** The server account against the stand-in server on 127.0.0.1, with a caregiver's side as its files. */
@RunWith(RobolectricTestRunner::class)
class ServerTest : WatchTest() {
    /**
     * A fresh directory for each test, since JUnit builds a new instance per test method.
     */
    private val data: File = Files.createTempDirectory("server").toFile()
    private val server = StandInServer(data).start()
    /**
     * A fixed 32-byte master key. It is handed to the app as a recovery code, so the test can open
     * the blobs the app uploads.
     */
    private val master = ByteArray(32) { (it * 3 + 1).toByte() }
    private val carer = Crypto.newKeyPair()
    private val now get() = System.currentTimeMillis() / 1000

    /**
     * Seeds device dev1 with token tok1 for user1. The family of user1 lists carer1 with the
     * caregiver's public key.
     */
    init {
        File(data, "devices.json").writeText("""{"dev1": {"token": "tok1", "userId": "user1"}}""")
        File(data, "family").mkdirs()
        File(data, "family/user1.json").writeText(JSONObject().put("caregivers", JSONArray().put(
            JSONObject().put("userId", "carer1").put("x25519Pub", Base64.getEncoder().encodeToString(carer.public)))).toString())
    }

    @After fun stopServer() = server.stop()

    /**
     * Runs the link on the main thread with custom-server settings and returns the message it
     * leaves in msg.
     */
    private fun link(token: String = "tok1") = mutableStateOf("").also { msg ->
        call { serverSectionLink(m, mutableStateOf(ServerMode.CUSTOM), mutableStateOf(server.url), mutableStateOf("dev1"),
            mutableStateOf(token), mutableStateOf("user1"), mutableStateOf(Crypto.recoveryEncode(master)), msg) }
    }.value

    @Test fun `a link followed by a sync leaves blobs that open with the account's keys, and alerts reach the caregiver`() {
        // 38.6 is the temperature that must raise the temperature_high alert.
        watch.readings += listOf(Reading(now - 600, "heart_rate", 72.0), Reading(now - 300, "body_temperature", 38.6))
        assertEquals("Linked. Data is encrypted before upload.", link())
        assertTrue(File(data, "pubkeys/dev1.json").exists())
        pair().close()
        val day = Records.dayBucket(now - 600)
        val blob = File(data, "blobs/user1/heart/$day")
        // The day's heart blob and carer1's alert box appear only after pairing's sync, so the
        // test waits for both.
        until { blob.exists() && File(data, "alerts/carer1").list().orEmpty().isNotEmpty() }
        assertTrue(Crypto.openBlob(master, "user1", "heart", day, blob.readBytes()).contains("\"bpm\":72"))
        val box = File(data, "alerts/carer1").listFiles()!!.single()
        val id = box.name.removeSuffix(".box")
        // The box is bound to its alert id and recipient, and it is checked against the device's
        // public key as the sender.
        val (_, plain) = Crypto.openAuthbox(carer, box.readBytes(), "alert|$id|carer1", m.account.deviceKey().public)
        assertEquals("temperature_high", JSONObject(String(plain)).getString("type"))
    }

    @Test fun `alerts that fail to go out are sent with the next upload`() {
        link()
        val family = File(data, "family/user1.json")
        val caregivers = family.readText()
        // A broken family file makes the upload fail after the alert is queued. Once the file is
        // restored, the next upload must deliver the alert exactly once.
        family.writeText("{")
        m.account.queueAlert(Alert("me", "fever", now, Severity.URGENT, "Temperature 38.6", 38.6))
        assertTrue(runCatching { call { m.account.uploadAll(null, null, false) } }.isFailure)
        family.writeText(caregivers)
        call { m.account.uploadAll(null, null, false) }
        assertEquals(1, File(data, "alerts/carer1").list()!!.size)
    }

    @Test fun `a queued find-watch command runs on the watch and its result opens for the caregiver`() {
        link()
        pair().close()
        val devicePub = Base64.getDecoder().decode(JSONObject(File(data, "pubkeys/dev1.json").readText()).getString("x25519Pub"))
        val envelope = JSONObject().put("v", 1).put("id", "c1").put("from", "carer1").put("type", "find_watch")
            .put("params", JSONObject().put("seconds", 5)).toString()
        File(data, "commands/dev1").mkdirs()
        // Sealed from the caregiver to the device's published key and bound to the device and
        // command id.
        File(data, "commands/dev1/c1.box").writeBytes(Crypto.authbox(carer, devicePub, envelope.toByteArray(), "cmd|dev1|c1"))
        assertEquals(Command.FindWatch(5), Command.parseEnvelope(envelope).command)
        call { m.processCommands() }
        // find_watch with 5 seconds must reach the watch as this buzz.
        assertEquals(Triple(500L, 300L, 6L), watch.vibrations.last())
        val result = File(data, "results/dev1/c1.box").readBytes()
        // The result uses its own cmdres context for the same device and command id.
        val (_, plain) = Crypto.openAuthbox(carer, result, "cmdres|dev1|c1")
        assertEquals("ok", JSONObject(String(plain)).getString("status"))
    }

    @Test fun `a wrong token is refused and the app reports it`() {
        val msg = link(token = "nope")
        assertTrue(msg, msg.startsWith("Could not link") && "401" in msg)
        // A refused link publishes no device key.
        assertFalse(File(data, "pubkeys/dev1.json").exists())
    }
}
