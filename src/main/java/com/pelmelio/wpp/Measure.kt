package com.pelmelio.wpp

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parsing of WPP measurement messages (start, live data, stop) and the reply to a measurement start.
 */
object Measure {
    // Measurement type codes (MeasureDataType).
    const val TYPE_HEART_RATE = 11L
    const val TYPE_SPO2 = 54L
    const val TYPE_ECG_CLASSIFICATION = 130L

    // ECG classification labels.
    val ECG_CLASSIFICATIONS = mapOf(9L to "Normal")

    // MeasureCategory.
    const val CATEGORY_ECG = 1L

    /** MeasureStart message contents. */
    data class Start(
        val category: Long,
        val sampleRate: Int,
        val sampleBytes: Int,
        val durationS: Long,
        val totalSamples: Long,
        val offset: Long,
        val gain: Long,
        /** null = no TrackerWearPos in the frame. */
        val wearPosition: Long?,
    )

    /** One MeasureLiveData notification (Timestamp index + decoded samples). */
    data class LiveChunk(val index: Long, val samples: IntArray)

    /** One MeasureStop result. */
    data class Result(val type: Long, val value: Double) {
        val label: String
            get() = when (type) {
                TYPE_HEART_RATE -> "Heart rate"
                TYPE_SPO2 -> "SpO2"
                TYPE_ECG_CLASSIFICATION -> "ECG classification"
                else -> "Measure type $type"
            }
    }

    /** MeasureStop message contents. */
    data class Stop(
        /** null = no MeasureCategory in the frame. */
        val category: Long?,
        /** null = absent; 0 = the measurement completed. */
        val reason: Long?,
        /** StoredMeasureMeta time; null = absent. */
        val time: Long?,
        val results: List<Result>,
    ) {
        val completed: Boolean get() = reason == 0L

        /** ECG rhythm verdict. */
        val classification: String?
            get() {
                val r = results.firstOrNull { it.type == TYPE_ECG_CLASSIFICATION }
                    ?: return null
                // The value is truncated to a whole code before lookup; codes without a label come
                // back as "code N" rather than null.
                return ECG_CLASSIFICATIONS[r.value.toLong()] ?: "code ${r.value.toLong()}"
            }
    }

    /**
     * Bit 14 of cmd must be set as well as the command id matching, so a frame with the same id
     * but that bit clear is neither a start nor a stop.
     */
    fun isStart(schema: Schema, m: Message) =
        m.cmd and CMD_WATCH_REQUEST != 0 && m.command == schema.cmd("MEASURE_START")

    fun isStop(schema: Schema, m: Message) =
        m.cmd and CMD_WATCH_REQUEST != 0 && m.command == schema.cmd("MEASURE_STOP")

    /**
     * Live data is recognised by the unsolicited bit (15), unlike start and stop, which test bit
     * 14.
     */
    fun isLiveData(schema: Schema, m: Message) =
        m.unsolicited && m.command == schema.cmd("MEASURE_LIVE_DATA")

    private fun parseStartField(m: Message, schema: Schema, struct: String, field: String): Long? {
        val st = m.find(schema.type(struct)) ?: return null
        val f = schema.decode(st).fields[field]
        return if (f is Long) f else null
    }

    fun parseStart(schema: Schema, m: Message): Start {
        fun p(struct: String, field: String) = parseStartField(m, schema, struct, field)
        return Start(
            category = p("MeasureCategory", "value") ?: -1L,
            sampleRate = (p("StoredSignalMeta", "samplingFreq") ?: 300L).toInt(),
            sampleBytes = (p("StoredSignalMeta", "size") ?: 2L).toInt(),
            durationS = p("StoredSignalMetaExtend", "duration") ?: 30L,
            totalSamples = p("StoredSignalMetaExtend", "totalSize") ?: 0L,
            offset = p("UnitConversionParameters", "offset") ?: 0L,
            gain = p("UnitConversionParameters", "gain") ?: 0L,
            wearPosition = p("TrackerWearPos", "value"),
        )
    }

    /**
     * Build the phone's reply to a MEASURE_START.
     * Echoes every MeasureCategory structure of the frame, then appends MeasureLiveAppStatus
     * with appLiveScreenDisplayed set from [liveScreenShown].
     */
    fun startReply(schema: Schema, m: Message, liveScreenShown: Boolean = true): Message {
        // Every MeasureCategory structure is kept in frame order, not only the first, and the
        // reply reuses the incoming cmd unchanged.
        val categories = m.structures.filter { it.type == schema.type("MeasureCategory") }
        return Message(
            m.cmd,
            categories +
                schema.encode("MeasureLiveAppStatus",
                    "appLiveScreenDisplayed" to if (liveScreenShown) 1 else 0),
        )
    }

    fun parseLive(schema: Schema, m: Message, sampleBytes: Int = 2): LiveChunk {
        // Without a Timestamp structure the chunk index is -1.
        val idx = m.find(schema.type("Timestamp"))?.let { schema.decode(it).long("value") } ?: -1L
        val ecgType = schema.type("MeasureLiveEcg")
        // Samples from all MeasureLiveEcg structures are concatenated in frame order before
        // decoding, so a sample split across two structures still decodes whole.
        val joined = m.structures
            .filter { it.type == ecgType }
            .map { schema.decode(it).bytes("samples") }
            .fold(ByteArray(0)) { acc, b -> acc + b }
        return LiveChunk(idx, decodeSamples(joined, sampleBytes))
    }

    /**
     * Raw sample bytes -> int samples. size 1 -> signed 8-bit, 4 -> signed 32-bit LE,
     * anything else -> signed 16-bit LE.
     */
    fun decodeSamples(raw: ByteArray, sampleBytes: Int): IntArray {
        // Any size but 1 or 4 is read as 2 bytes per sample, so the count follows the same rule;
        // trailing bytes that don't fill a whole sample are dropped, e.g. 7 raw bytes at size 2
        // give 3 samples.
        val n = raw.size / (if (sampleBytes == 1 || sampleBytes == 4) sampleBytes else 2)
        val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        return IntArray(n) { i ->
            when (sampleBytes) {
                // Size 1 reads raw directly, so each byte is sign-extended: 0xFF becomes -1.
                1 -> raw[i].toInt()
                4 -> b.getInt(i * 4)
                else -> b.getShort(i * 2).toInt()
            }
        }
    }

    fun parseStop(schema: Schema, m: Message): Stop {
        val dataType = schema.type("StoredMeasureData")
        val results = m.structures.filter { it.type == dataType }.map {
            val f = schema.decode(it)
            Result(
                type = f.long("type"),
                value = f.long("value").toDouble() * Math.pow(10.0, f.long("exponent").toDouble()),
            )
        }
        // Same lookup as parseStartField: only the first structure of the type is read, and a
        // non-Long field counts as absent.
        fun p(struct: String, field: String): Long? {
            val st = m.find(schema.type(struct)) ?: return null
            val f = schema.decode(st).fields[field]
            return if (f is Long) f else null
        }
        return Stop(
            category = p("MeasureCategory", "value"),
            reason = p("MeasureStopReason", "value"),
            time = p("StoredMeasureMeta", "time"),
            results = results,
        )
    }
}
