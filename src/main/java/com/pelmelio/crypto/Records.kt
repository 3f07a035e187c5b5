package com.pelmelio.crypto

import com.pelmelio.alerts.BatteryReading
import com.pelmelio.sleep.Night
import com.pelmelio.wpp.Sync
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Builds the JSON records. Day blobs are shaped as:
 *
 *   { "heart": { "hr": [...], "hrv": [...], "rr": [...] },
 *     "body": { "weight": [...] }, "temperature": { "cbt": [...] },
 *     "activity": { "minutes": [...] } }
 *
 * Point shapes (timestamps in unix seconds):
 *   heart/hr:          t, bpm, q? (band quality, present only when the sample carries one)
 *   heart/hrv:         t, rmssd, hr?, sdnn?, q?
 *   heart/rr:          t, rr (respiratory rate)
 *   body/weight:       t, kg
 *   temperature/cbt:   t, mc (milli-degrees), algo, attrib?
 *   activity/minutes:  t, dur, … (metric fields, optional)
 */
object Records {

    /**
     * Both formatters are fixed to UTC so bucket names do not depend on the device's time zone.
     */
    private val day = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC)
    private val instant = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)

    fun dayBucket(utc: Long): String = day.format(Instant.ofEpochSecond(utc))
    fun measurementBucket(utc: Long): String = instant.format(Instant.ofEpochSecond(utc))

    /** Whole numbers are written as integers, everything else as doubles. */
    private fun n(v: Double): JsonPrimitive =
        if (v % 1.0 == 0.0) JsonPrimitive(v.toLong()) else JsonPrimitive(v)

    /** Shape a sample into its day-blob (category, array, point), or null if it has none. */
    private fun entry(s: Sync.Sample): Triple<String, String, JsonObject>? {
        val e = s.extra
        return when (s.metric) {
            "heart_rate" -> Triple("heart", "hr", buildJsonObject {
                put("t", s.utc); put("bpm", n(s.value))
                e["quality"]?.let { put("q", n(it)) }
            })
            "hrv_rmssd" -> Triple("heart", "hrv", buildJsonObject {
                put("t", s.utc)
                e["hr"]?.let { put("hr", n(it)) }
                e["sdnn"]?.let { put("sdnn", n(it)) }
                put("rmssd", n(s.value)); e["quality"]?.let { put("q", n(it)) }
            })
            "respiratory_rate" -> Triple("heart", "rr", buildJsonObject {
                put("t", s.utc); put("rr", n(s.value))
            })
            "body_temperature" -> Triple("temperature", "cbt", buildJsonObject {
                // Degrees become whole milli-degrees, e.g. 36.6 is written as mc 36600.
                put("t", s.utc); put("mc", Math.round(s.value * 1000.0))
                put("algo", 0)
                e["attrib"]?.let { put("attrib", n(it)) }
            })
            "weight_kg" -> Triple("body", "weight", buildJsonObject {
                // Kilograms are rounded to two decimals, e.g. 72.456 becomes 72.46.
                put("t", s.utc); put("kg", Math.round(s.value * 100.0) / 100.0)
            })
            else -> null
        }
    }

    /** Group samples into day blobs: the per-sample points plus the movement samples
     *  merged into activity/minutes. Returns a map keyed by (category, dayBucket). */
    fun dayBlobs(samples: List<Sync.Sample>): Map<Pair<String, String>, JsonObject> {
        val arrays = mutableMapOf<Pair<String, String>, MutableMap<String, MutableList<JsonObject>>>()
        fun add(cat: String, bucket: String, arr: String, o: JsonObject) =
            arrays.getOrPut(cat to bucket) { mutableMapOf() }.getOrPut(arr) { mutableListOf() }.add(o)

        for (s in samples) {
            // Samples with no day-blob shape are skipped here; movement metrics are handled by the
            // grouping below.
            val (cat, arr, o) = entry(s) ?: continue
            // Buckets are UTC days from the sample's own time, so a point past local midnight can
            // fall on a different day than the wearer's calendar.
            add(cat, dayBucket(s.utc), arr, o)
        }
        // Movement samples (steps/distance/calories/etc) that share a timestamp merge
        // into one activity/minutes point.
        val moveKeys = setOf("steps","distance_m","calories","ascent_m","descent_m","walk_minute")
        // Movement samples are grouped by timestamp only, so samples of one minute merge into one
        // point; if two samples in a group share a metric, associateBy keeps the last one.
        samples.filter { it.metric in moveKeys }.groupBy { it.utc }.forEach { (t, group) ->
            val byMetric = group.associateBy { it.metric }
            val bucket = dayBucket(t)
            val o = buildJsonObject {
                put("t", t)
                // The duration comes from the group's first sample only; the others are assumed to
                // cover the same span.
                put("dur", group.first().durationS)
                byMetric["steps"]?.let { put("steps", n(it.value)) }
                // Metres become whole centimetres, e.g. 12.345 m is written as 1235.
                byMetric["distance_m"]?.let { put("dist_cm", Math.round(it.value * 100.0)) }
                byMetric["ascent_m"]?.let { put("asc", Math.round(it.value * 100.0)) }
                byMetric["descent_m"]?.let { put("desc", Math.round(it.value * 100.0)) }
                if (byMetric["walk_minute"] != null) put("walk", 1)
                byMetric["calories"]?.let { c ->
                    put("cal", n(c.value))
                    c.extra["met"]?.let { met -> put("met", n(met)) }
                }
            }
            add("activity", bucket, "minutes", o)
        }
        // Each (category, day) pair becomes one object holding one array per point kind, in the
        // order the samples arrived; nothing is sorted or deduplicated here.
        return arrays.mapValues { (_, byArr) ->
            JsonObject(byArr.mapValues { (_, list) -> JsonArray(list) })
        }
    }

    /** Merge a freshly-synced day blob into the existing one: arrays merge by `t`
     *  (dedup, sorted), other fields replace. */
    fun merge(existing: JsonObject?, update: JsonObject): JsonObject {
        // With no stored blob the update is returned as is, without dedup or sorting by "t".
        if (existing == null) return update
        val result = existing.toMutableMap()
        for ((key, value) in update) {
            val old = existing[key]
            // Only when both sides are arrays are they merged; if either is not, the update's
            // value replaces the old one, and keys missing from the update keep their existing
            // value.
            result[key] = if (old is JsonArray && value is JsonArray) {
                val byT = linkedMapOf<Long, JsonElement>()
                // Old points come first, so when both sides carry the same "t" the update's point
                // overwrites the stored one while the map keeps the first position; the sort below
                // sets the final order anyway.
                for (el in (old + value)) {
                    // Elements without a numeric "t" get a key counting up from Long.MIN_VALUE by
                    // the map's current size, so they sort ahead of every timestamped point; a
                    // later element landing on an already used key replaces the earlier one.
                    val t = (el as? JsonObject)?.get("t")?.jsonPrimitive?.longOrNull ?: byT.size.toLong() + Long.MIN_VALUE
                    byT[t] = el
                }
                JsonArray(byT.entries.sortedBy { it.key }.map { it.value })
            } else value
        }
        return JsonObject(result)
    }

    /** Build a walk session record from a phone-GPS activity. Coordinates are rounded to
     *  six decimals and altitude to one; vehicle_cm is written only when vehicleM > 0. */
    fun walkSession(start: Long, end: Long, distM: Double, movingS: Long, steps: Int, ascentM: Double, vehicleM: Double, gps: List<Triple<Long, Pair<Double, Double>, Double?>>): JsonObject = buildJsonObject {
        put("t", start); put("start", start); put("end", end)
        put("type", "walk"); put("name", "Walk"); put("source", "phone-gps")
        put("dist_cm", Math.round(distM * 100.0))
        put("moving", movingS); put("steps", steps); put("asc", Math.round(ascentM * 100.0))
        // Zero or negative vehicle distance leaves the field out entirely rather than writing 0.
        if (vehicleM > 0.0) put("vehicle_cm", Math.round(vehicleM * 100.0))
        put("gps", JsonArray(gps.map { (t, ll, alt) -> buildJsonObject {
            // Coordinates are rounded to six decimals, e.g. 52.1234567 becomes 52.123457.
            put("t", t); put("lat", Math.round(ll.first * 1e6) / 1e6); put("lon", Math.round(ll.second * 1e6) / 1e6)
            if (alt != null) put("alt", Math.round(alt * 10.0) / 10.0)
        } }))
    }

    /** An ECG measurement: fs/gain/offset and the raw samples, plus hr, classification,
     *  stopReason, wearPos and fw when they are known. */
    fun ecgMeasurement(t: Long, fs: Int, gain: Long, offset: Long, samples: IntArray, hr: Double?, classification: String?, stopReason: Long?, wearPos: Long?, fw: Long?): JsonObject = buildJsonObject {
        put("t", t); put("fs", fs); put("gain", gain); put("offset", offset)
        put("samples", JsonArray(samples.map { JsonPrimitive(it) }))
        hr?.let { put("hr", n(it)) }
        classification?.let { put("classification", it) }
        stopReason?.let { put("stopReason", it) }
        wearPos?.let { put("wearPos", it) }
        fw?.let { put("fw", it) }
    }

    /** An SpO₂ reading: spo2 = % saturation, hr when available, device. */
    fun spo2Measurement(t: Long, spo2: Double, hr: Double?, device: String): JsonObject = buildJsonObject {
        put("t", t); put("spo2", n(spo2))
        hr?.let { put("hr", n(it)) }
        put("device", device)
    }

    /** The device's state = { t, battery, charging, lastSync, fw?, connected }. */
    fun status(t: Long, battery: Int, charging: Boolean, lastSync: Long, fw: Long?, connected: Boolean): JsonObject = buildJsonObject {
        put("t", t); put("battery", battery); put("charging", charging)
        put("lastSync", lastSync)
        fw?.let { put("fw", it) }
        put("connected", connected)
    }

    /** Sleep sessions grouped by the day their night ends → { "sessions": [...] }. */
    fun sleepBlobs(nights: List<Night>): Map<String, JsonObject> = nights.groupBy { dayBucket(it.end) }
        .mapValues { (_, ns) -> buildJsonObject {
            put("sessions", JsonArray(ns.map { n -> buildJsonObject {
                put("start", n.start); put("end", n.end)
                put("stages", JsonArray(n.stages.map { s -> buildJsonObject {
                    put("t", s.start); put("end", s.end); put("stage", s.stage.name.lowercase())
                } }))
                // Totals keys are the lowercased enum names, the same form as the stage names
                // above.
                put("totals", buildJsonObject { n.totals.forEach { (k, v) -> put(k.name.lowercase(), v) } })
                put("wakeUps", n.wakeUps)
                n.latencyS?.let { put("latency", it) }
                n.hrAvg?.let { put("hrAvg", n(it)) }; n.hrMin?.let { put("hrMin", n(it)) }
                n.hrvAvg?.let { put("hrvAvg", n(it)) }
                n.spo2Avg?.let { put("spo2Avg", n(it)) }; n.spo2Min?.let { put("spo2Min", n(it)) }
                n.tempAvg?.let { put("tempAvg", n(it)) }
                n.ahi?.let { put("ahi", n(it)) }
                // The source tells apart nights built from a summary from those built from
                // per-minute data.
                put("source", if (n.fromSummary) "summary" else "minutes")
            } }))
        } }

    /** Per-day device record: battery readings and { t, key, value } setting changes. */
    fun deviceDay(battery: List<BatteryReading>, settings: List<Triple<Long, String, String>>): JsonObject = buildJsonObject {
        put("battery", JsonArray(battery.map { b -> buildJsonObject {
            put("t", b.utc); put("p", b.percent); put("s", b.state); put("mv", b.millivolts)
        } }))
        put("settings", JsonArray(settings.map { (t, key, value) -> buildJsonObject {
            put("t", t); put("key", key); put("value", value)
        } }))
    }

    fun parse(json: String): JsonObject = Json.parseToJsonElement(json).jsonObject
}
