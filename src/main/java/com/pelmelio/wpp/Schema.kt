/*
 * Translates between schema-named field maps and the raw byte payloads of WPP structures, using a
 * JSON schema that supplies command ids, structure type ids and ordered field layouts. The
 * constructor parses the JSON once into lookup maps. encode walks a structure's field list in
 * order and appends big-endian scalars, length-prefixed strings or blobs, and arrays with a count
 * prefix. decode walks the same list over an incoming payload, finding the spec by its type id.
 * describe runs decode on each structure of a message to build a readable summary.
 */
package com.pelmelio.wpp

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The WPP command/structure schema, parsed from JSON (normally the bundled
 * `wpp-schema.json`). Every command name, command id, structure type id and
 * field layout comes from here; this maps wire traffic into named fields and
 * names messages.
 */
class Schema(json: String) {
    /** command name -> command id */
    val commands: Map<String, Int>
    /**
     * If two commands share an id, associate keeps the later entry, so that name is the one
     * reported.
     */
    val commandNames: Map<Int, String>          // command id -> name
    val structs: Map<String, StructSpec>        // structure name -> spec
    /**
     * Derived from structs, so a duplicated type id resolves to the later structure; decode finds
     * specs here by the type on the wire.
     */
    val structByType: Map<Int, StructSpec>      // structure type -> spec
    /**
     * Null when the key is absent, is not a primitive, or its content does not parse as a Long.
     */
    val appVersion: Long?                       // numeric `app_version` from the schema, if present

    init {
        val root = Json.parseToJsonElement(json).jsonObject
        // A schema without "commands" or "structures" fails here through the !! assertions.
        commands = root["commands"]!!.jsonObject.mapValues { it.value.jsonPrimitive.int }
        commandNames = commands.entries.associate { it.value to it.key }
        structs = root["structures"]!!.jsonObject.mapValues { (name, v) ->
            val o = v.jsonObject
            StructSpec(
                name = name,
                type = o["type"]!!.jsonPrimitive.int,
                fields = (o["fields"] as JsonArray).map { it.jsonArray.let { f -> f[0].jsonPrimitive.content to f[1].jsonPrimitive.content } },
            )
        }
        structByType = structs.values.associateBy { it.type }
        appVersion = root["app_version"]?.let { it as? JsonPrimitive }?.content?.toLongOrNull()
    }

    /**
     * The prefix is optional, so "OPEN" and "CMD_OPEN" both look up "CMD_OPEN".
     */
    fun cmd(name: String): Int =
        commands[if (name.startsWith("CMD_")) name else "CMD_$name"]
            ?: throw IllegalArgumentException("unknown command $name")

    fun type(structName: String): Int = spec(structName).type

    private fun spec(name: String): StructSpec =
        structs[name] ?: throw IllegalArgumentException("unknown structure $name")

    /** Build an outbound [Structure], writing scalars/length-prefixed strings/arrays per the field layout. */
    fun encode(name: String, values: Map<String, Any?> = emptyMap()): Structure {
        val spec = spec(name)
        val out = ByteArrayOutputStream()
        // Fields carry no tags, so encode and decode must walk this same list in the same order.
        for ((field, kind) in spec.fields) {
            // A missing or mistyped value falls back to 0, "" or empty, so an omitted field still
            // takes up its space in the payload.
            val v = values[field]
            when {
                kind in SCALAR_SIZES -> out.write(scalar(kind, (v as? Number)?.toLong() ?: 0L))
                kind == "str" -> out.write(lpString(v as? String ?: ""))
                kind == "bytes" -> out.write(lpBytes(v as? ByteArray ?: ByteArray(0)))
                kind.endsWith("[]") -> {
                    val list = (v as? List<*>)?.map { (it as Number).toLong() } ?: emptyList()
                    // OutputStream.write(Int) emits only the low 8 bits, which gives the one-byte
                    // count that decode reads back.
                    out.write(list.size)               // count prefix
                    for (x in list) out.write(scalar(kind.dropLast(2), x))
                }
                else -> throw IllegalArgumentException("unknown field kind $kind")
            }
        }
        return Structure(spec.type, out.toByteArray())
    }

    fun encode(name: String, vararg values: Pair<String, Any?>): Structure = encode(name, values.toMap())

    /**
     * Decode one [Structure] into a schema-named field map. Layout-faithful for
     * scalars, length-prefixed strings/blobs and (count-prefixed) arrays; a
     * truncated payload decodes the decodable prefix and records `_truncatedAt`.
     */
    fun decode(s: Structure): Decoded {
        // An unknown type is not an error: its payload is kept whole under "raw".
        val spec = structByType[s.type] ?: return Decoded("unknown_${s.type}", mapOf("raw" to s.payload))
        val vals = LinkedHashMap<String, Any>()
        val p = s.payload
        var off = 0
        try {
            for ((field, kind) in spec.fields) {
                when {
                    // off moves forward only after a field has been read, so on failure it still
                    // marks the start of the field that could not be read.
                    kind in SCALAR_SIZES -> { vals[field] = readScalar(kind, p, off); off += SCALAR_SIZES.getValue(kind) }
                    kind == "str" || kind == "bytes" -> {
                        val (bytes, next) = readLp(p, off)
                        vals[field] = if (kind == "str") String(bytes, Charsets.UTF_8) else bytes
                        off = next
                    }
                    else -> { // "X[]" — u8 count prefix then N elements
                        val elem = kind.dropLast(2)
                        val n = p[off].toInt() and 0xFF
                        val w = SCALAR_SIZES.getValue(elem)
                        vals[field] = (0 until n).map { readScalar(elem, p, off + 1 + it * w) }
                        off += 1 + n * w
                    }
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            vals["_truncatedAt"] = off.toLong()
        }
        // Whatever lies past off is kept, both trailing bytes and the unread tail of a truncated
        // payload; in the example above that is bytes 2 to 3.
        if (off < p.size) vals["_extra"] = p.copyOfRange(off, p.size)
        return Decoded(spec.name, vals)
    }

    /** One-line human summary of a [Message] — names + decoded fields, no invented meaning. */
    fun describe(m: Message): String {
        val sb = StringBuilder()
        sb.append(commandNames[m.command] ?: m.cmd.toString())
        if (m.unsolicited) sb.append(" (unsolicited)")
        for (s in m.structures) {
            val d = decode(s)
            sb.append("\n  ").append(d.name).append("(").append(s.type).append(") ")
                .append(d.fields.mapValues { (_, v) -> if (v is ByteArray) v.toHex() else v })
        }
        return sb.toString()
    }

    private fun scalar(kind: String, v: Long): ByteArray {
        // For example, u16 0x1234 becomes 12 34. A value wider than the kind keeps only its low
        // bytes, so 300 written as u8 becomes 0x2C.
        val b = ByteBuffer.allocate(SCALAR_SIZES.getValue(kind))   // big-endian by default
        when (kind) {
            "u8", "i8" -> b.put(v.toByte())
            "u16", "i16" -> b.putShort(v.toShort())
            "u32", "i32" -> b.putInt(v.toInt())
            "u64" -> b.putLong(v)
        }
        return b.array()
    }

    private fun readScalar(kind: String, p: ByteArray, off: Int): Long {
        // wrap throws IndexOutOfBoundsException when fewer than the needed bytes remain, and
        // decode relies on that exception.
        val b = ByteBuffer.wrap(p, off, SCALAR_SIZES.getValue(kind))
        // Unsigned kinds are masked to stay non-negative: the bytes FF FE read as u16 give 65534,
        // but as i16 give -2.
        return when (kind) {
            "u8" -> (b.get().toLong() and 0xFF)
            "i8" -> b.get().toLong()
            "u16" -> (b.short.toLong() and 0xFFFF)
            "i16" -> b.short.toLong()
            "u32" -> (b.int.toLong() and 0xFFFFFFFFL)
            "i32" -> b.int.toLong()
            else -> b.long   // u64, read as signed 64-bit
        }
    }

    data class Decoded(val name: String, val fields: Map<String, Any>) {
        /**
         * These accessors throw if the field is absent or holds another type.
         */
        fun long(f: String) = (fields[f] as Number).toLong()
        fun str(f: String) = fields[f] as String
        fun bytes(f: String) = fields[f] as ByteArray
    }

    companion object {
        /** Load the bundled `wpp-schema.json`. */
        fun load(): Schema {
            // The file is looked up at the root of the classpath through this class's class
            // loader.
            val text = Schema::class.java.classLoader.getResourceAsStream("wpp-schema.json")
                ?.bufferedReader()?.use { it.readText() }
                ?: error("wpp-schema.json not on the classpath")
            return Schema(text)
        }
    }
}

/**
 * Byte width of each scalar kind; a kind counts as scalar only if it appears here.
 */
private val SCALAR_SIZES = mapOf("u8" to 1, "i8" to 1, "u16" to 2, "i16" to 2, "u32" to 4, "i32" to 4, "u64" to 8)

private fun JsonObject.str(k: String): String? = this[k]?.jsonPrimitive?.content
