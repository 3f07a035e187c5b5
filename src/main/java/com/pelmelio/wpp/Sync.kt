/*
 * Drives a sync over WPP: PLAN fixes the order of requests, message turns each request into a
 * command Message with encoded structures, and parse folds the replies into scaled Samples. parse
 * keeps running state across replies (the timestamp and duration set by vasistas headers, and the
 * time of the last stored measure), so replies must be passed in the order they were received. The
 * Schema supplies command numbers and the encoding and decoding of named structures.
 */
package com.pelmelio.wpp

import kotlin.math.pow

/**
 * The fixed sync run over WPP: builds the [Message] for each [Request] and decodes
 * the replies into [Sample]s.
 */
object Sync {

    /**
     * Each request holds the command name that schema.cmd resolves, and its subclass decides which
     * structures message attaches.
     */
    sealed class Request(val cmd: String) {
        /**
         * Every variant sends a WamVasistasGet from sinceUtc with max 0. A non-null type adds a
         * VasistasType structure, and version3 adds a Version structure with value 3.
         */
        class Vasistas(cmd: String, val type: Int?, val version3: Boolean = false) : Request(cmd)
        /**
         * Not part of PLAN; message sends it a single SleepActivityGet starting at sinceUtc.
         */
        object SleepSummary : Request("SLEEP_ACTIVITY_GET")
        /**
         * signalType is the only non-zero field of the StoredSignalMeta that message sends, and
         * sinceUtc is ignored for this request.
         */
        class Signal(val signalType: Int) : Request("STORED_MEASURE_SIGNAL_GET")
    }

    /**
     * Built from the SYNC_OK command alone, with no structures passed.
     */
    fun ok(schema: Schema): Message = Message(schema.cmd("SYNC_OK"))

    /** The requests sent during a sync, in order. */
    val PLAN = listOf(
        Request.Vasistas("VASISTAS_GET", 6),
        Request.Vasistas("WAM_VASISTAS_GET", null, version3 = true),
        Request.Vasistas("WAM_VASISTAS_GET", 4),
        Request.Vasistas("VASISTAS_GET", 5),
        Request.Vasistas("BODY_VASISTAS_GET", null),
        Request.Vasistas("GET_SPORT_MODE", null),
        Request.Vasistas("VASISTAS_GET", 9),
        Request.Vasistas("VASISTAS_GET", 8),
        Request.Vasistas("VASISTAS_GET", 10),
        Request.Vasistas("VASISTAS_GET", 11),
        Request.Vasistas("VASISTAS_GET", 12),
        Request.Signal(0x01),
        Request.Signal(0x04),
        Request.Signal(0x05),
    )

    /** Build the GET for [r]; [sinceUtc] is the start time for VAS and sleep summary requests. */
    fun message(schema: Schema, r: Request, sinceUtc: Long): Message = when (r) {
        is Request.Vasistas -> Message(
            schema.cmd(r.cmd),
            listOfNotNull(
                schema.encode("WamVasistasGet", "utcStart" to sinceUtc, "max" to 0),
                if (r.version3) schema.encode("Version", "value" to 3) else null,
                r.type?.let { schema.encode("VasistasType", "value" to it) },
            ),
        )
        is Request.SleepSummary -> Message(
            schema.cmd(r.cmd),
            listOf(schema.encode("SleepActivityGet", "fromUtc" to sinceUtc)),
        )
        is Request.Signal -> Message(
            schema.cmd(r.cmd),
            listOf(
                schema.encode(
                    "StoredSignalMeta",
                    "type" to r.signalType, "samplingFreq" to 0, "format" to 0,
                    "size" to 0, "resolution" to 0, "channel" to 0,
                ),
            ),
        )
    }

    /** A timestamped measurement, already scaled to its unit. */
    data class Sample(val utc: Long, val durationS: Long, val metric: String, val value: Double, val extra: Map<String, Double> = emptyMap())

    /**
     * Turn the band's replies into timestamped samples: `WamVasistasHead` sets the
     * timestamp and `WamVasistasDuration` the duration of the samples that follow;
     * stored measures take the time of the last `StoredMeasureMeta`.
     */
    fun parse(schema: Schema, replies: List<Message>): List<Sample> {
        val out = ArrayList<Sample>()
        /**
         * utc and dur persist across structures and replies until the next header or duration
         * record. Records seen before any WamVasistasHead get utc 0.
         */
        var utc = 0L
        var dur = 0L
        /**
         * Time of the most recent StoredMeasureMeta, applied to every StoredMeasureData after it;
         * it stays 0 until one arrives.
         */
        var measureUtc = 0L
        /**
         * Replies are flattened in order, so a header in one reply still stamps records in the
         * next.
         */
        for (reply in replies) for (e in reply.structures) {
            val s = schema.decode(e)
            // Only Long-valued fields are kept, converted to Double. getValue on a field that is
            // missing or not a Long throws NoSuchElementException.
            val f = s.fields.filterValues { it is Long }.mapValues { (_, v) -> (v as Long).toDouble() }
            // Units are scaled per branch: spo2 975 becomes 97.5, temperature 36600 becomes 36.6,
            // and calories 12345 becomes 123.45 with met 150 becoming 1.5 + 1 = 2.5. Heart rate is
            // kept only when positive. A missing spo2 error counts as 0. Names without a branch
            // add nothing.
            when (s.name) {
                "WamVasistasHead" -> { utc = s.long("utc"); dur = 0 }
                "WamVasistasDuration" -> dur = s.long("duration")
                "VasistasHeartrate" -> if (s.long("heartrate") > 0) out.add(Sample(utc, dur, "heart_rate", f.getValue("heartrate"), mapOf("quality" to f.getValue("quality"))))
                "VasistasSpo2" -> if ((f["error"] ?: 0.0) == 0.0 && f.getValue("spo2") > 0) out.add(Sample(utc, dur, "spo2_night", f.getValue("spo2") / 10.0, mapOf("quality" to f.getValue("quality"))))
                "WamVasistasAwake" -> {
                    // Steps are emitted on every awake record, even when zero.
                    out.add(Sample(utc, dur, "steps", f.getValue("steps")))
                    // Divided by 100 to give metres: 1234 becomes 12.34.
                    out.add(Sample(utc, dur, "distance_m", f.getValue("distance") / 100.0))
                    // ascent and descent are added only when present and positive, using the same
                    // division by 100.
                    if ((f["ascent"] ?: 0.0) > 0) out.add(Sample(utc, dur, "ascent_m", f.getValue("ascent") / 100.0))
                    if ((f["descent"] ?: 0.0) > 0) out.add(Sample(utc, dur, "descent_m", f.getValue("descent") / 100.0))
                }
                "WamVasistasWalk" -> out.add(Sample(utc, dur, "walk_minute", 1.0))
                "WamVasistasRun" -> out.add(Sample(utc, dur, "run_minute", 1.0))
                "WamVasistasSleep" -> out.add(Sample(utc, dur, "sleep_level", f.getValue("level")))
                "VasistasHrv" -> out.add(Sample(utc, dur, "hrv_rmssd", f.getValue("rmssd"), mapOf("sdnn" to f.getValue("sdnn"), "hr" to f.getValue("hr"), "quality" to f.getValue("quality"))))
                "VasistasRr" -> out.add(Sample(utc, dur, "respiratory_rate", f.getValue("rr")))
                "VasistasCbt" -> out.add(Sample(utc, dur, "body_temperature", f.getValue("temperature") / 1000.0, mapOf("attrib" to f.getValue("attrib"))))
                "VasistasAhi" -> out.add(Sample(utc, dur, "ahi", f.getValue("ahi"), mapOf("bdProba" to f.getValue("bdProba"))))
                "WamVasistasMetCal", "WamVasistasMetCalEarned" -> out.add(Sample(
                    utc, dur, if (s.name == "WamVasistasMetCal") "calories_total" else "calories",
                    f.getValue("calories") / 100.0, mapOf("met" to f.getValue("met") / 100.0 + 1.0),
                ))
                "StoredMeasureMeta" -> measureUtc = s.long("time")
                "StoredMeasureData" -> {
                    // value 975 with exponent -1 gives 975 × 10^-1 = 97.5.
                    val v = s.long("value") * 10.0.pow(s.long("exponent").toDouble())
                    // Known Measure types get fixed metric names. Any other type becomes measure_
                    // followed by its number, e.g. measure_7.
                    val metric = when (s.long("type")) {
                        Measure.TYPE_SPO2 -> "spo2"
                        Measure.TYPE_HEART_RATE -> "heart_rate_spot"
                        Measure.TYPE_ECG_CLASSIFICATION -> "ecg_classification"
                        else -> "measure_${s.long("type")}"
                    }
                    // Stored measures have no duration, so 0 is used.
                    out.add(Sample(measureUtc, 0, metric, v))
                }
            }
        }
        /**
         * Samples are in the order their records were read.
         */
        return out
    }
}
