/*
 * Packs the app's database, preferences and secrets into an in-memory zip, encrypts it with a
 * passphrase-derived AES-GCM key and writes it to a caller-chosen Uri. `open` reverses that and
 * serves both `inspect` and `restore`, so `create` and `open` must agree on the 36-byte header
 * layout. Both directions feed MAGIC to GCM as associated data, so the tag also covers the header
 * prefix. `restore` overwrites the live database only after disconnecting and closing the store,
 * then imports prefs and secrets and ends the process. `exportCsv` is a separate, unencrypted path
 * writing one CSV per metric plus walks and ECGs.
 */
package com.pelmelio.app.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelmelio.app.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Encrypted export / restore: the whole history — database, preferences, and
 * secrets — in one passphrase-protected file.
 *
 * File layout: `WVB1 | salt(16) | iterations(4, big-endian) | nonce(12) | ciphertext+tag`
 * The ciphertext is AES-256-GCM over a zip of `manifest.json`, `health.db`,
 * `prefs.json`, and `secrets.json`. The GCM tag is the integrity check: a wrong
 * passphrase fails cleanly instead of producing garbage.
 */
object Backup {
    /**
     * `restore` rejects manifests whose format is above this; a missing format reads as 0 and
     * passes.
     */
    const val FORMAT = 1

    // PBKDF2 iteration count written into new backups.
    private const val ITERATIONS = 210_000
    /**
     * Written as the file prefix and passed to updateAAD on both encrypt and decrypt.
     */
    private val MAGIC = "WVB1".toByteArray()

    /**
     * Built from the manifest alone; `watch` and `readings` are null when the manifest holds
     * nothing usable.
     */
    data class Info(
        val created: String,
        val app: String,
        val watch: String?,
        val readings: Long?,
    )

    // MARK: - Create

    fun create(context: Context, m: WatchManager, uri: Uri, pass: CharArray) {
        // Database: write a consistent copy to the cache first.
        val tmp = File(context.cacheDir, "backup-db.tmp")
        // The zip is assembled entirely in memory, so the database copy plus the other entries are
        // held in RAM at once.
        m.store.backupTo(tmp)
        // A zip to keep it organized. GCM will check against corruption later
        val zip = ByteArrayOutputStream()
        // `use` closes the zip stream before `zip.toByteArray()` is read, which writes the central
        // directory; without the close the archive would be incomplete.
        ZipOutputStream(zip).use { z ->
            val manifest =
                JSONObject()
                .put("format", FORMAT)
                .put("app", BuildConfig.VERSION_NAME)
                .put("created", Instant.now().toString())
                .put("dbVersion", m.store.getSchemaVersion())
                .put("watch", m.prefs.watchModel ?: JSONObject.NULL)
                .put("readings", m.store.newestUtc() ?: JSONObject.NULL)

            // Entry order is not significant to `open`, which collects entries into a map by name.
            putEntry(z, "manifest.json", manifest.toString(1).toByteArray())
            putEntry(z, "health.db", tmp.readBytes())
            putEntry(z, "prefs.json", m.prefs.exportJson().toString().toByteArray())
            putEntry(z, "secrets.json", JSONObject(m.secrets.exportAll()).toString().toByteArray())
        }
        tmp.delete()

        // A fresh salt per backup gives a different key each time even for the same passphrase;
        // the nonce is likewise fresh.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // With a 128-bit tag, `doFinal` appends 16 tag bytes, so `body` is 16 bytes longer
            // than the zip.
            init(Cipher.ENCRYPT_MODE, key(pass, salt, ITERATIONS), GCMParameterSpec(128, nonce))
            updateAAD(MAGIC)
        }
        val body = cipher.doFinal(zip.toByteArray())

        // Mode "wt" truncates, so a shorter backup over an older file leaves no trailing bytes
        // that would break the tag check.
        context.contentResolver.openOutputStream(uri, "wt")!!.use { out ->
            out.write(MAGIC)
            out.write(salt)
            // Header totals 4 + 16 + 4 + 12 = 36 bytes, the offset `open` decrypts from.
            out.write(ByteBuffer.allocate(4).putInt(ITERATIONS).array())
            out.write(nonce)
            out.write(body)
        }
    }

    private fun putEntry(z: ZipOutputStream, name: String, bytes: ByteArray) {
        z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry()
    }

    // MARK: - Open

    private fun open(context: Context, uri: Uri, pass: CharArray): Map<String, ByteArray> {
        val data = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // Anything of 36 bytes or fewer has no ciphertext past the header and is rejected before
        // any key derivation.
        require(data.size > 4 + 16 + 4 + 12 && data.copyOf(4).contentEquals(MAGIC)) {
            "This isn't a PelmeLio backup file."
        }
        val salt = data.copyOfRange(4, 20)
        // The count comes from the file, not ITERATIONS, so the key is derived with whatever count
        // the backup recorded.
        val iterations = ByteBuffer.wrap(data, 20, 4).int
        val nonce = data.copyOfRange(24, 36)
        // Failures in key derivation or the tag check all map to one message, since a wrong
        // passphrase and a damaged file both surface as a failed tag.
        val zipped = runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, key(pass, salt, iterations), GCMParameterSpec(128, nonce))
                updateAAD(MAGIC)
            }
            cipher.doFinal(data, 36, data.size - 36)
        }.getOrElse { throw IllegalArgumentException("Wrong passphrase, or the file is damaged.") }

        val entries = mutableMapOf<String, ByteArray>()
        ZipInputStream(zipped.inputStream()).use { z ->
            while (true) {
                val e = z.nextEntry ?: break
                // If two entries share a name, the later one replaces the earlier.
                entries[e.name] = z.readBytes()
            }
        }
        return entries
    }

    // MARK: - Inspect

    fun inspect(context: Context, uri: Uri, pass: CharArray): Info {
        // Decrypts and unzips the whole file even though only the manifest is read.
        val manifest = JSONObject(String(open(context, uri, pass)["manifest.json"]
            ?: error("No manifest in the backup.")))
        return Info(
            created = manifest.optString("created"),
            app = manifest.optString("app"),
            watch = manifest.optString("watch").takeIf { it.isNotBlank() && it != "null" },
            readings = manifest.optLong("readings").takeIf { it > 0 },
        )
    }

    // MARK: - Restore

    fun restore(context: Context, m: WatchManager, uri: Uri, pass: CharArray) {
        val opened = open(context, uri, pass)
        val manifest = JSONObject(String(opened["manifest.json"]
            ?: error("No manifest in the backup.")))
        require(manifest.optInt("format") <= FORMAT) {
            "This backup was made by a newer PelmeLio. Update the app, then restore."
        }
        // Example: a backup with dbVersion 5 is refused when the current schema is 4; equal or
        // lower versions pass.
        require(manifest.optInt("dbVersion") <= m.store.getSchemaVersion()) {
            "This backup was made by a newer PelmeLio (database v${manifest.optInt("dbVersion")}). " +
                "Update the app, then restore."
        }

        val db = opened["health.db"] ?: error("The backup has no health data.")

        // Replace the live database, then pick up everything in a fresh process.
        m.disconnect()
        // The store is closed before its file is replaced so no open connection writes over the
        // restored bytes.
        m.store.close()
        val target = context.getDatabasePath("health.db")
        target.writeBytes(db)
        // Clear any stale journal/WAL files beside the restored database.
        File(target.path + "-journal").delete()
        File(target.path + "-wal").delete()
        File(target.path + "-shm").delete()

        // A missing prefs or secrets entry skips that import rather than clearing current values.
        opened["prefs.json"]?.let { m.prefs.importJson(JSONObject(String(it))) }
        opened["secrets.json"]?.let { raw ->
            val obj = JSONObject(String(raw))
            m.secrets.importAll(buildMap { obj.keys().forEach { k -> put(k, obj.getString(k)) } })
        }

        // Does not return: the process exits inside `restartApp`.
        restartApp(context)
    }

    // MARK: - CSV (one zip: a CSV per metric + walks.csv + ecg.csv)

    fun exportCsv(context: Context, m: WatchManager, uri: Uri) {
        context.contentResolver.openOutputStream(uri, "wt")!!.use { out ->
            ZipOutputStream(out).use { z ->
                for (metric in listOf(
                    "heart_rate", "heart_rate_spot", "hrv_rmssd", "spo2", "spo2_night",
                    "body_temperature", "respiratory_rate", "steps", "distance_m",
                    "calories", "sleep_level", "weight_kg",
                )) {
                    // Metrics with no rows get no CSV file at all.
                    val rows = m.store.samples(metric, 0, 2_000_000)
                    if (rows.isEmpty()) continue
                    z.putNextEntry(ZipEntry("$metric.csv"))
                    z.write("time_utc,duration_s,value\n".toByteArray())
                    // Times are ISO-8601 from epoch seconds, e.g. 0 becomes 1970-01-01T00:00:00Z.
                    for (s in rows) z.write("${Instant.ofEpochSecond(s.utc)},${s.durationS},${s.value}\n".toByteArray())
                    z.closeEntry()
                }
                // walks.csv and ecg.csv are always written, with just a header line when empty.
                z.putNextEntry(ZipEntry("walks.csv"))
                z.write("start_utc,end_utc,distance_m,moving_s,steps,ascent_m,vehicle_m\n".toByteArray())
                for (w in m.store.walks(10_000)) z.write(
                    "${Instant.ofEpochSecond(w.start)},${Instant.ofEpochSecond(w.end)},${w.distanceM},${w.movingS},${w.steps},${w.ascentM},${w.vehicleM}\n".toByteArray()
                )
                z.closeEntry()
                z.putNextEntry(ZipEntry("ecg.csv"))
                z.write("time_utc,sample_rate_hz,classification,heart_rate,samples\n".toByteArray())
                for (r in m.store.ecgs(10_000)) z.write(
                    "${Instant.ofEpochSecond(r.utc)},${r.sampleRate},${r.classification ?: ""},${r.heartRate ?: ""},\"${r.samples.joinToString(" ")}\"\n".toByteArray()
                )
                z.closeEntry()
            }
        }
    }

    // MARK: - Helpers

    private fun key(pass: CharArray, salt: ByteArray, iterations: Int): SecretKeySpec {
        // A 256-bit derived key makes the cipher AES-256.
        val spec = PBEKeySpec(pass, salt, iterations, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(bytes, "AES")
    }

    private fun restartApp(context: Context) {
        // CLEAR_TASK with NEW_TASK starts the launch activity in a fresh task; exiting right after
        // means it comes up in a new process that opens the restored database.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        Runtime.getRuntime().exit(0)
    }
}
