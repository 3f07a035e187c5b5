/*
 * Holds the phone's server identity in SecretStore and Prefs and uses it to encrypt and upload
 * health data, forward alerts and open remote commands. link writes the mode, token, master key
 * and ids, after which serverConfigured turns true and client() yields a ServerClient; unlink
 * clears them again. uploadAll runs under a mutex. It reads unsent rows from HealthStore, decrypts
 * and merges each with the server's existing blob, reseals and puts it back, marks the rows
 * uploaded and then flushes queued alerts. openCommand checks incoming command boxes against the
 * control key or trusted X25519 keys, and sealResult answers through the same channel the command
 * used.
 */
package com.pelmelio.app.core

import android.content.Context
import com.pelmelio.alerts.Alert
import com.pelmelio.alerts.AlertEngine
import com.pelmelio.alerts.BatteryReading
import com.pelmelio.alerts.BatteryStates
import com.pelmelio.app.SecretStore
import com.pelmelio.app.data.HealthStore
import com.pelmelio.app.data.Prefs
import com.pelmelio.app.data.ServerMode
import com.pelmelio.app.net.ServerClient
import com.pelmelio.control.Command
import com.pelmelio.control.CommandEnvelope
import com.pelmelio.control.CommandResult
import com.pelmelio.crypto.Crypto
import com.pelmelio.crypto.Records
import com.pelmelio.sleep.SleepAnalysis
import com.pelmelio.wpp.hexToBytes
import com.pelmelio.wpp.toHex
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import org.json.JSONException
import org.json.JSONObject
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.util.UUID

/** Linking, encrypted uploads, caregiver alerts and remote commands. Talks to a server, but never in phone_only mode. */
class Account(
    private val context: Context,
    private val secrets: SecretStore,
    private val prefs: Prefs,
    private val store: HealthStore,
) {
    /**
     * Serializes uploadAll calls so two uploads cannot interleave their read-merge-write of one
     * blob and lose a merge.
     */
    private val uploadLock = Mutex()
    /**
     * Guarded by synchronized on the list rather than the mutex, since queueAlert is not suspend;
     * only flushAlerts removes entries.
     */
    private val pendingAlerts = mutableListOf<Alert>()

    /**
     * Read from SecretStore on every access, so values written by link or cleared by unlink show
     * up at once with no cached copy here.
     */
    val userId: String? get() = secrets.getValue("userId")
    val deviceId: String? get() = secrets.getValue("deviceId")
    /**
     * Hex-decoded on every read; null until link has stored the key decoded from the recovery key.
     */
    private val master: ByteArray? get() = secrets.getValue("master")?.hexToBytes()

    /**
     * All six conditions must hold; if any fails, client() returns null and uploadAll does
     * nothing.
     */
    val serverConfigured: Boolean
        get() = prefs.server.mode != ServerMode.PHONE_ONLY &&
            prefs.server.baseUrl != null && master != null &&
            userId != null && deviceId != null && Crypto.supported

    /**
     * The !! assertions rest on serverConfigured having just checked baseUrl and deviceId;
     * deviceToken is passed as stored, possibly empty after unlink.
     */
    fun client(): ServerClient? = if (!serverConfigured) null else ServerClient(
        baseUrl = prefs.server.baseUrl!!, deviceToken = prefs.server.deviceToken, deviceId = deviceId!!,
    )

    /** This device's X25519 identity, created and stored on first use. */
    fun deviceKey(): Crypto.KeyPair {
        // Only the private half is persisted, and the pair is rebuilt from it on each call.
        secrets.getValue("deviceKey")?.let { return Crypto.KeyPair(it.hexToBytes()) }
        // Generated only when nothing is stored, so once written the identity stays the same
        // across calls and relinks.
        val kp = Crypto.newKeyPair()
        secrets.putValue("deviceKey", kp.private.toHex())
        return kp
    }

    /** Links this phone to a server. Throws with a readable message on failure. */
    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    suspend fun link(mode: ServerMode, customUrl: String?, deviceId: String, token: String, userId: String, recoveryKey: String) {
        // Checked first so nothing is written to prefs or secrets on a device without X25519.
        require(Crypto.supported) { "this Android version lacks X25519; server sync needs Android 13+" }
        // Decoded before any state changes, so a malformed recovery key throws while the stored
        // link is still untouched.
        val master = Crypto.recoveryDecode(recoveryKey)
        // A null customUrl is stored as an empty string.
        prefs.server = prefs.server.copy(mode = mode, customUrl = customUrl.orEmpty(), deviceToken = token)
        secrets.putValue("master", master.toHex())
        secrets.putValue("userId", userId.trim())
        secrets.putValue("deviceId", deviceId.trim())
        // Publishes this device's public key so the owner and caregivers can box commands to it;
        // deviceKey creates the pair on first link.
        client()!!.setDevicePubkey(deviceKey().public)
    }

    fun unlink() {
        // Switching to PHONE_ONLY alone makes serverConfigured false; customUrl and the device key
        // are kept.
        prefs.server = prefs.server.copy(mode = ServerMode.PHONE_ONLY, deviceToken = "")
        listOf("master", "userId", "deviceId").forEach { secrets.putValue(it, null) }
    }

    /** Uploads everything not yet sent (day records, SpO2, sleep, ECGs, walks, device state, status, alerts). */
    suspend fun uploadAll(battery: BatteryReading?, firmware: Long?, connected: Boolean) {
        uploadLock.withLock {
            // Returns silently when not linked, still inside the lock.
            val c = client() ?: return
            // client() being non-null means serverConfigured just saw both master and userId.
            val master = this.master!!
            val userId = this.userId!!

            // 1. Measurements, merged into one record per category and day.
            val pending = store.samplesNotUploaded()
            // pending holds (row id, sample) pairs; the ids are kept for markUploaded after the
            // sleep step.
            val all = pending.map { it.second }
            // Settings are left out here; they go into the device/<date> record below.
            val measurements = all.filter { !it.metric.startsWith("setting_") }
            // Blobs are keyed by (category, date); the existing server blob is fetched, opened and
            // merged so earlier data for that day survives the overwrite.
            for ((key, record) in Records.dayBlobs(measurements)) {
                val (category, date) = key
                val old = c.getBlob(category, date)?.let { json -> Records.parse(Crypto.openBlob(master, userId, category, date, json)) }
                val merged = Records.merge(old, record)
                c.putBlob(category, date, Crypto.sealBlob(master, userId, category, date, merged.toString()))
            }

            // 2. SpO2 per measurement.
            for (s in measurements.filter { it.metric == "spo2" }) {
                // Each SpO2 sample gets its own blob keyed by its measurement bucket, replaced
                // rather than merged.
                val bucket = Records.measurementBucket(s.utc)
                val model = prefs.watchModel ?: "Withings watch"
                val rec = Records.spo2Measurement(s.utc, s.value, null, model)
                c.putBlob("spo2", bucket, Crypto.sealBlob(master, userId, "spo2", bucket, rec.toString()))
            }

            // 3. Sleep night summary.
            if (measurements.any { it.metric == "sleep_level" || it.metric == "sleep_session" }) {
                // Looks back 36 hours (129600 s) before the earliest pending sample so a night
                // that began before the new data is rebuilt whole; minOf cannot see an empty list
                // because any() was true.
                val since = measurements.minOf { it.utc } - 36 * 3600
                val sleepTypes = listOf("sleep_level", "sleep_session", "heart_rate", "hrv_rmssd",
                    "spo2", "spo2_night", "body_temperature", "ahi")
                val window = sleepTypes.flatMap { store.samples(it, since, 20000) }
                for ((night, record) in Records.sleepBlobs(SleepAnalysis.nights(window))) {
                    val old = c.getBlob("sleep", night)?.let { json -> Records.parse(Crypto.openBlob(master, userId, "sleep", night, json)) }
                    // a plain map merge; newer fields win
                    val merged = if (old == null) record else JsonObject(old + record)
                    c.putBlob("sleep", night, Crypto.sealBlob(master, userId, "sleep", night, merged.toString()))
                }
            }
            // Reached only if steps 1-3 finished; if any put throws, the samples stay pending and
            // are merged again next time. setting_ rows are marked too, since step 6 reads them
            // from the store by day.
            store.markUploaded(pending.map { it.first })

            // 4. ECGs.
            for (e in store.ecgsNotUploaded()) {
                val bucket = Records.measurementBucket(e.utc)
                val record = Records.ecgMeasurement(e.utc, e.sampleRate, 1610, -8192, e.samples,
                    e.heartRate, e.classification, if (e.completed) 0L else 1L, prefs.profile?.wearPosition?.toLong(), firmware)
                c.putBlob("ecg", bucket, Crypto.sealBlob(master, userId, "ecg", bucket, record.toString()))
                // Marked one by one, so a failure partway leaves the ECGs already sent marked.
                store.markEcgUploaded(e.id)
            }

            // 5. Walks.
            val uploaded = store.getKv("walks_uploaded")?.split(",")?.filter { it.isNotBlank() }?.toMutableSet()
                ?: mutableSetOf()
            // Only the walks returned by store.walks(50) are checked; walks with end <= start are
            // never added to the set, so they are checked again on every run.
            for (w in store.walks(50).filter { it.id.toString() !in uploaded && it.end > it.start }) {
                val date = Records.dayBucket(w.start)
                val pts = store.walkPoints(w.id).map { Triple(it.t, it.lat to it.lon, it.alt) }
                val session = Records.walkSession(w.start, w.end, w.distanceM, w.movingS, w.steps, w.ascentM, w.vehicleM, pts)
                // Wrapped as a one-element sessions array so Records.merge combines it with the
                // sessions already in that day's blob.
                val add = buildJsonObject { put("sessions", JsonArray(listOf(session))) }
                val old = c.getBlob("workouts", date)?.let { json -> Records.parse(Crypto.openBlob(master, userId, "workouts", date, json)) }
                val merged = Records.merge(old, add)
                c.putBlob("workouts", date, Crypto.sealBlob(master, userId, "workouts", date, merged.toString()))
                uploaded.add(w.id.toString())
            }
            // Saved only after the loop; if a put throws midway, ids added in this run are not
            // stored and those walks are sent again next time.
            store.putKv("walks_uploaded", uploaded.joinToString(","))

            // 6. Device state "today".
            val dayS = Records.dayBucket(Instant.now().epochSecond)
            // Needs dayBucket to yield an ISO date; gives today's midnight UTC, the lower bound
            // for settings and battery rows.
            val dayStart = Instant.parse("${dayS}T00:00:00Z").epochSecond
            val settings = (store.samples("setting_time12h", dayStart) +
                store.samples("setting_glance", dayStart) +
                store.samples("setting_fahrenheit", dayStart)).map { Triple(it.utc, it.metric.removePrefix("setting_"), it.value.toString()) }
            val deviceRecord = Records.deviceDay(store.battery(dayStart), settings)
            // Rebuilt from the store and overwritten on every upload, not merged with the server
            // copy.
            c.putBlob("device", dayS, Crypto.sealBlob(master, userId, "device", dayS, deviceRecord.toString()))

            // 7. Status record (overwritten, not keyed history).
            battery?.let {
                // Skipped when no battery reading is passed, so the server keeps the previous
                // status.
                val status = Records.status(Instant.now().epochSecond, it.percent,
                    it.state in BatteryStates.ON_CHARGER, prefs.lastSyncUtc, firmware, connected)
                c.putBlob("status", "current", Crypto.sealBlob(master, userId, "status", "current", status.toString()))
            }

            // Alerts go last, inside the lock, on the same client.
            flushAlerts(c)
        }
    }

    /** Queues an alert; the next upload sends it to every caregiver. */
    fun queueAlert(a: Alert) {
        synchronized(pendingAlerts) { pendingAlerts.add(a) }
    }

    private suspend fun flushAlerts(c: ServerClient) {
        // The alerts are copied here and cleared only once posted, so an alert queued during the
        // upload waits for the next flush, and a failed post keeps them for it too.
        val alerts = synchronized(pendingAlerts) { pendingAlerts.toList() }
        // Returns before fetching caregivers when nothing is queued.
        if (alerts.isEmpty()) return
        val caregivers = c.caregivers()
        val myKey = deviceKey()
        val firstName = prefs.profile?.firstName.orEmpty()
        val payloads = alerts.map { alert ->
            val id = "a_" + UUID.randomUUID().toString().replace("-", "").take(16)
            val body = JSONObject().apply {
                put("v", 1); put("id", id); put("t", alert.utc); put("type", alertType(alert))
                put("rule", alert.ruleId); put("message", alert.message)
                put("person", JSONObject().put("userId", userId).put("name", firstName))
                alert.value?.let { put("value", it) }
            }.toString().toByteArray()
            Triple(id, id, body)
        }
        // One box per alert and caregiver: 3 alerts and 2 caregivers give 6 boxes. With no
        // caregivers the list is empty, yet the alerts are still cleared after the post.
        val boxes = payloads.flatMap { (id, _, body) ->
            caregivers.map { (cgId, cgPub) -> Triple(id, cgId, Crypto.authbox(myKey, cgPub, body, "alert|$id|$cgId")) }
        }
        c.postAlerts(boxes)
        // Removes only the first alerts.size entries, the ones sent; alerts queued since the copy
        // come after them and remain.
        synchronized(pendingAlerts) { pendingAlerts.subList(0, alerts.size).clear() }
    }

    /**
     * Known rule ids map to fixed type strings; any other id falls back to the engine's label,
     * lowercased with spaces as underscores, so a label "Fall Detected" gives "fall_detected".
     */
    private fun alertType(a: Alert): String = when (a.ruleId) {
        "hr_high" -> "hr_high"; "hr_low" -> "hr_low"
        "spo2_low" -> "spo2_low"; "fever" -> "temperature_high"
        "nodata" -> "no_data"; "ecg" -> "ecg_not_normal"; "battery" -> "battery_low"
        "battery_low" -> "battery_low"
        else -> AlertEngine.label(a.ruleId).lowercase().replace(' ', '_')
    }

    /**
     * Opens a command box. Format 1 is sealed with the shared control key; format 3 is an
     * authenticated box, accepted only from a caregiver's key or the owner's key. Anonymous
     * format 2 boxes are refused. The sender is returned so the result can be addressed back.
     */
    @Throws(JSONException::class)
    suspend fun openCommand(commandId: String, box: ByteArray): Pair<CommandEnvelope, Sender> {
        // The AAD binds the box to this device and command id, so a box made for another command
        // or device fails to open.
        val aad = "cmd|$deviceId|$commandId"
        // The first byte selects the format; an empty array throws here before any check.
        return when (box[0]) {
            Crypto.V_BLOB -> {
                // Sealed with the control key derived from the master key.
                val key = Crypto.categoryKey(master!!, userId!!, "control")
                Command.parseEnvelope(Crypto.openBlobAad(key, box, aad)) to Sender(null)
            }
            Crypto.V_SEAL -> error("anonymous (seal) commands are not accepted: they can't prove who sent them")
            Crypto.V_AUTHBOX -> {
                val c = client()!!
                val caregivers = c.caregivers()
                val master = this.master!!; val userId = this.userId!!
                // Every caregiver key fetched fresh from the server, plus the owner's key derived
                // from the master key.
                val trusted = caregivers.map { (_, pub) -> pub } + listOf(Crypto.userKeyPair(master, userId).public)
                val kp = deviceKey()
                val (sender, plain) = Crypto.openAuthbox(kp, box, aad)
                // The authbox yields the sender's key; the plain text is used only if that key is
                // in the trusted list.
                require(trusted.any { it.contentEquals(sender) }) { "command from an untrusted key" }
                Command.parseEnvelope(plain.toString(Charsets.UTF_8)) to Sender(sender)
            }
            else -> error("unknown box format ${box[0]}")
        }
    }

    /** Seals a result: with the control key if the command was symmetric, else boxed to the sender's key. */
    fun sealResult(commandId: String, result: CommandResult, sender: Sender): ByteArray {
        // The "cmdres" prefix keeps a result box from opening as a command box with the same id.
        val aad = "cmdres|$deviceId|$commandId"
        val json = result.toJson(commandId, Instant.now().epochSecond)
        // Mirrors the command's path: control-key commands get control-key results, authenticated
        // ones are boxed back to the sender's key.
        return if (sender.pub == null) {
            val key = Crypto.categoryKey(master!!, userId!!, "control")
            Crypto.sealBlobAad(key, json, aad)
        } else {
            val kp = deviceKey()
            Crypto.authbox(kp, sender.pub, json.toByteArray(), aad)
        }
    }

    /** Who a command came from: an X25519 key (owner/caregiver), or null (a symmetric control command). */
    class Sender(val pub: ByteArray?)
}
