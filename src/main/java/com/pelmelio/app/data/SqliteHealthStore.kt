/*
 * Keeps synced health data in one SQLite database that is opened for writing when the store is
 * built. The data covers timed metric samples, ECG recordings, battery readings, alerts, walks
 * with their GPS points, and a key-value table. Every read and write goes through that one handle,
 * and each query's cursor is read row by row into the model types and closed by use. Samples and
 * ECGs carry an uploaded flag: the unsent readers return them oldest first, and the mark methods
 * set the flag by row id. Schema version 2 adds the walk tables, both for new databases and for
 * version-1 databases.
 */
package com.pelmelio.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelmelio.alerts.Alert
import com.pelmelio.alerts.BatteryReading
import com.pelmelio.alerts.Severity
import com.pelmelio.wpp.Sync
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/** Android backend: Android's built-in SQLite. */
class SqliteHealthStore(context: Context) : HealthStore {

    /**
     * writableDatabase is read once here, so opening the file and running onCreate or onUpgrade
     * happen inside this class's constructor.
     */
    private val db = object : SQLiteOpenHelper(context, "health.db", null, 2) {
        override fun onCreate(db: SQLiteDatabase) {
            // UNIQUE(utc, metric) allows at most one row per metric per timestamp; addSamples
            // depends on this to skip duplicates through CONFLICT_IGNORE.
            db.execSQL(
                "CREATE TABLE samples(id INTEGER PRIMARY KEY, utc INTEGER, duration INTEGER, " +
                    "metric TEXT, value REAL, extra TEXT, uploaded INTEGER DEFAULT 0, " +
                    "UNIQUE(utc, metric))",
            )
            // Matches the filter-by-metric, order-by-utc shape of samples() and latest().
            db.execSQL("CREATE INDEX samples_metric ON samples(metric, utc)")
            // The samples column holds 16-bit little-endian values written by addEcg and decoded
            // by ecgRow.
            db.execSQL(
                "CREATE TABLE ecg(id INTEGER PRIMARY KEY, utc INTEGER, rate INTEGER, samples BLOB, " +
                    "classification TEXT, hr REAL, completed INTEGER, uploaded INTEGER DEFAULT 0)",
            )
            // utc is the key, so addBattery's REPLACE overwrites any reading already stored at the
            // same timestamp.
            db.execSQL("CREATE TABLE battery(utc INTEGER PRIMARY KEY, percent INTEGER, state INTEGER, mv INTEGER)")
            db.execSQL("CREATE TABLE alerts(id INTEGER PRIMARY KEY, person TEXT, rule TEXT, " +
                "utc INTEGER, severity TEXT, message TEXT, value REAL)")
            db.execSQL("CREATE TABLE kv(k TEXT PRIMARY KEY, v TEXT)")
            // New databases are created at version 2 and never pass through onUpgrade, so the walk
            // tables are also created here.
            createWalks(db)
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // The only step is from version 1 to 2: it adds walks and walk_points and leaves the
            // other tables as they are.
            if (oldVersion < 2) createWalks(db)
        }
        private fun createWalks(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE walks(id INTEGER PRIMARY KEY, start INTEGER, end INTEGER, " +
                    "distance REAL, moving INTEGER, steps INTEGER, ascent REAL, vehicle REAL, " +
                    "ended_by TEXT)",
            )
            db.execSQL(
                "CREATE TABLE walk_points(walk INTEGER, t INTEGER, lat REAL, lon REAL, " +
                    "alt REAL, acc REAL, speed REAL, mode INTEGER)",
            )
            // Serves walkPoints (filter by walk, order by t) and the walk filter in deleteWalk.
            db.execSQL("CREATE INDEX walk_points_walk ON walk_points(walk, t)")
        }
    }.writableDatabase

    override fun addSamples(samples: List<Sync.Sample>): Int {
        // n counts only rows actually inserted; an ignored duplicate returns -1. For example, 5
        // samples of which 2 are already stored return 3.
        var n = 0
        // One transaction per batch means one commit. If anything throws, endTransaction runs
        // without setTransactionSuccessful and the whole batch rolls back.
        db.beginTransaction()
        try {
            for (s in samples) {
                val cv = ContentValues().apply {
                    put("utc", s.utc)
                    put("duration", s.durationS)
                    put("metric", s.metric)
                    put("value", s.value)
                    // The extra map is stored as JSON object text; sample() parses it back.
                    put("extra", JSONObject(s.extra).toString())
                }
                if (db.insertWithOnConflict("samples", null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1L) n++
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return n
    }

    /**
     * Reads by position, so every SELECT feeding it must list utc, duration, metric, value, extra
     * first, in that order.
     */
    private fun sample(c: Cursor): Sync.Sample {
        // A NULL extra is read as an empty object, and every extra value comes back as a Double.
        val extraJson = JSONObject(c.getString(4) ?: "{}")
        val extra = extraJson.keys().asSequence().associateWith { extraJson.getDouble(it) }
        return Sync.Sample(c.getLong(0), c.getLong(1), c.getString(2), c.getDouble(3), extra)
    }

    /**
     * generateSequence pulls rows until moveToNext fails, and toList copies them before use closes
     * the cursor. sinceUtc is inclusive.
     */
    override fun samples(metric: String, sinceUtc: Long, limit: Int): List<Sync.Sample> =
        db.rawQuery(
            "SELECT utc, duration, metric, value, extra FROM samples " +
                "WHERE metric=? AND utc>=? ORDER BY utc LIMIT ?",
            arrayOf(metric, sinceUtc.toString(), limit.toString()),
        ).use { c -> generateSequence { if (c.moveToNext()) sample(c) else null }.toList() }

    override fun latest(metric: String): Sync.Sample? =
        db.rawQuery(
            "SELECT utc, duration, metric, value, extra FROM samples WHERE metric=? ORDER BY utc DESC LIMIT 1",
            arrayOf(metric),
        ).use { c -> if (c.moveToFirst()) sample(c) else null }

    /**
     * MAX over an empty table returns one row holding NULL, so the isNull check gives null rather
     * than 0.
     */
    override fun newestUtc(): Long? =
        db.rawQuery("SELECT MAX(utc) FROM samples", null).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
        }

    override fun samplesNotUploaded(limit: Int): List<Pair<Long, Sync.Sample>> =
        db.rawQuery(
            "SELECT utc, duration, metric, value, extra, id FROM samples " +
                "WHERE uploaded=0 ORDER BY utc LIMIT ?",
            arrayOf(limit.toString()),
        ).use { c ->
            generateSequence {
                // id is column 5, after the five columns sample() reads, and it is the value
                // markUploaded expects.
                if (c.moveToNext()) c.getLong(5) to sample(c) else null
            }.toList()
        }

    override fun markUploaded(rowIds: List<Long>) {
        // Ids are joined into a literal IN list in chunks of 500. For example, 1200 ids give three
        // UPDATEs of 500, 500 and 200. An empty list runs no statement.
        rowIds.chunked(500).forEach { chunk ->
            db.execSQL("UPDATE samples SET uploaded=1 WHERE id IN (${chunk.joinToString(",")})")
        }
    }

    /**
     * This is SQLite's user_version, which the helper sets to 2 after create or upgrade.
     */
    override fun getSchemaVersion(): Int = db.version

    @Throws(IOException::class)
    override fun backupTo(file: File) {
        // In write-ahead-log mode committed data may still sit in the log file, so a checkpoint
        // first moves it into the database file. It can't run inside a transaction.
        db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
        // Hold a transaction so no writes land while the database file is copied.
        db.beginTransaction()
        // Nothing is written in this transaction, so ending it without marking it successful
        // discards nothing.
        try {
            File(db.path).copyTo(file, overwrite = true)
        } finally {
            db.endTransaction()
        }
    }

    override fun close() = db.close()

    /**
     * Because of the UNIQUE(utc, metric) constraint, this matches at most one row.
     */
    override fun deleteSample(metric: String, utc: Long) {
        db.delete("samples", "metric=? AND utc=?", arrayOf(metric, utc.toString()))
    }

    /**
     * Shared by addWalk and updateWalk. id is left out, so an insert gets a new rowid and an
     * update targets w.id.
     */
    private fun walkValues(w: Walk) = ContentValues().apply {
        put("start", w.start); put("end", w.end); put("distance", w.distanceM)
        put("moving", w.movingS); put("steps", w.steps); put("ascent", w.ascentM)
        put("vehicle", w.vehicleM); put("ended_by", w.endedBy)
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    override fun addWalk(w: Walk): Long = db.insert("walks", null, walkValues(w))

    override fun updateWalk(w: Walk) {
        db.update("walks", walkValues(w), "id=?", arrayOf(w.id.toString()))
    }

    override fun addWalkPoints(walkId: Long, points: List<WalkPoint>) {
        db.beginTransaction()
        try {
            for (p in points) {
                db.insert("walk_points", null, ContentValues().apply {
                    put("walk", walkId); put("t", p.t); put("lat", p.lat); put("lon", p.lon)
                    // alt is written only when non-null; otherwise the column stays NULL, which
                    // walkPoints maps back to null.
                    p.alt?.let { put("alt", it) }; put("acc", p.acc)
                    put("speed", p.speed); put("mode", p.mode)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * walkRow reads these columns by index, so their order here must match the argument order
     * there.
     */
    private val walkCols = "id, start, end, distance, moving, steps, ascent, vehicle, ended_by"

    private fun walkRow(c: Cursor) = Walk(
        c.getLong(0), c.getLong(1), c.getLong(2), c.getDouble(3), c.getLong(4),
        c.getInt(5), c.getDouble(6), c.getDouble(7), c.getString(8),
    )

    override fun walks(limit: Int): List<Walk> =
        db.rawQuery(
            "SELECT $walkCols FROM walks ORDER BY start DESC LIMIT ?",
            arrayOf(limit.toString()),
        ).use { c -> generateSequence { if (c.moveToNext()) walkRow(c) else null }.toList() }

    override fun walk(id: Long): Walk? =
        db.rawQuery(
            "SELECT $walkCols FROM walks WHERE id=?",
            arrayOf(id.toString()),
        ).use { c -> if (c.moveToFirst()) walkRow(c) else null }

    override fun walkPoints(walkId: Long): List<WalkPoint> =
        db.rawQuery(
            "SELECT t, lat, lon, alt, acc, speed, mode FROM walk_points WHERE walk=? ORDER BY t",
            arrayOf(walkId.toString()),
        ).use { c ->
            generateSequence {
                if (c.moveToNext()) WalkPoint(
                    c.getLong(0), c.getDouble(1), c.getDouble(2),
                    if (!c.isNull(3)) c.getDouble(3) else null,
                    c.getFloat(4), c.getFloat(5), c.getInt(6),
                ) else null
            }.toList()
        }

    /**
     * walk_points references a walk only by its id, with no foreign key, so the points are removed
     * explicitly before the walk row.
     */
    override fun deleteWalk(id: Long) {
        db.delete("walk_points", "walk=?", arrayOf(id.toString()))
        db.delete("walks", "id=?", arrayOf(id.toString()))
    }

    override fun addEcg(e: EcgRecording): Long {
        // Two bytes per sample, so 1000 samples make a 2000-byte blob. toShort keeps the low 16
        // bits, so values outside -32768..32767 wrap.
        val blob = ByteBuffer.allocate(e.samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        e.samples.forEach { blob.putShort(it.toShort()) }
        return db.insert(
            "ecg",
            null,
            ContentValues().apply {
                put("utc", e.utc)
                put("rate", e.sampleRate)
                put("samples", blob.array())
                put("classification", e.classification)
                // hr stays NULL when the heart rate is unknown; ecgRow maps NULL back to null.
                e.heartRate?.let { put("hr", it) }
                put("completed", if (e.completed) 1 else 0)
            },
        )
    }

    private fun ecgRow(c: Cursor): EcgRecording {
        val b = ByteBuffer.wrap(c.getBlob(3)).order(ByteOrder.LITTLE_ENDIAN)
        // getShort with an index leaves the buffer position alone. The count is the blob length
        // divided by 2, so an odd trailing byte is dropped.
        val samples = IntArray(b.remaining() / 2) { b.getShort(it * 2).toInt() }
        // completed and uploaded are stored as 0 or 1 and read back with == 1.
        return EcgRecording(
            c.getLong(0), c.getLong(1), c.getInt(2), samples, c.getString(4),
            if (c.isNull(5)) null else c.getDouble(5), c.getInt(6) == 1, c.getInt(7) == 1,
        )
    }

    override fun ecgs(limit: Int): List<EcgRecording> =
        db.rawQuery(
            "SELECT id, utc, rate, samples, classification, hr, completed, uploaded " +
                "FROM ecg ORDER BY utc DESC LIMIT ?",
            arrayOf(limit.toString()),
        ).use { c -> generateSequence { if (c.moveToNext()) ecgRow(c) else null }.toList() }

    override fun ecg(id: Long): EcgRecording? =
        db.rawQuery(
            "SELECT id, utc, rate, samples, classification, hr, completed, uploaded FROM ecg WHERE id=?",
            arrayOf(id.toString()),
        ).use { c -> if (c.moveToFirst()) ecgRow(c) else null }

    /**
     * There is no limit here: every unsent recording is returned oldest first, each with its full
     * sample array.
     */
    override fun ecgsNotUploaded(): List<EcgRecording> =
        db.rawQuery(
            "SELECT id, utc, rate, samples, classification, hr, completed, uploaded " +
                "FROM ecg WHERE uploaded=0 ORDER BY utc",
            null,
        ).use { c -> generateSequence { if (c.moveToNext()) ecgRow(c) else null }.toList() }

    override fun markEcgUploaded(id: Long) {
        // The id is passed as a bound argument, unlike the IN list built as text in markUploaded.
        db.execSQL("UPDATE ecg SET uploaded=1 WHERE id=?", arrayOf<Any>(id))
    }

    override fun battery(sinceUtc: Long): List<BatteryReading> =
        db.rawQuery(
            "SELECT percent, state, mv, utc FROM battery WHERE utc>=? ORDER BY utc",
            arrayOf(sinceUtc.toString()),
        ).use { c ->
            generateSequence {
                // The constructor order is percent, state, millivolts, utc, which matches the
                // SELECT column order.
                if (c.moveToNext()) BatteryReading(c.getInt(0), c.getInt(1), c.getInt(2), c.getLong(3))
                else null
            }.toList()
        }

    override fun addBattery(r: BatteryReading) {
        db.insertWithOnConflict("battery", null,
            ContentValues().apply {
                put("utc", r.utc); put("percent", r.percent); put("state", r.state); put("mv", r.millivolts)
            }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun lastBattery(): BatteryReading? =
        db.rawQuery(
            "SELECT percent, state, mv, utc FROM battery ORDER BY utc DESC LIMIT 1", null,
        ).use { c ->
            if (c.moveToFirst()) BatteryReading(c.getInt(0), c.getInt(1), c.getInt(2), c.getLong(3)) else null
        }

    override fun addAlert(a: Alert) {
        db.insert("alerts", null, ContentValues().apply {
            put("person", a.personId); put("rule", a.ruleId); put("utc", a.utc)
            // severity is stored as the enum name. alerts() reverses it with Severity.valueOf,
            // which throws IllegalArgumentException for any stored name that no constant has.
            put("severity", a.severity.name); put("message", a.message)
            a.value?.let { put("value", it) }
        })
    }

    override fun alerts(limit: Int): List<Alert> =
        db.rawQuery(
            "SELECT person, rule, utc, severity, message, value FROM alerts " +
                "ORDER BY utc DESC LIMIT ?",
            arrayOf(limit.toString()),
        ).use { c ->
            generateSequence {
                // A NULL value column becomes null, mirroring addAlert, which leaves value unset
                // when the alert has none.
                if (c.moveToNext()) Alert(
                    c.getString(0), c.getString(1), c.getLong(2),
                    Severity.valueOf(c.getString(3)), c.getString(4),
                    if (c.isNull(5)) null else c.getDouble(5),
                ) else null
            }.toList()
        }

    override fun getKv(key: String): String? =
        db.rawQuery("SELECT v FROM kv WHERE k=?", arrayOf(key)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    /**
     * CONFLICT_REPLACE on the primary key k makes this an upsert: a second put for the same key
     * overwrites the first.
     */
    override fun putKv(key: String, value: String) {
        db.insertWithOnConflict("kv", null,
            ContentValues().apply { put("k", key); put("v", value) },
            SQLiteDatabase.CONFLICT_REPLACE)
    }
}
