package com.pelmelio.wpp

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.min

class Message(
    val cmd: Int,
    val structures: List<Structure> = emptyList(),
    val eom: Boolean = false,
) {
    /** cmd with the two flag bits stripped (the WPP command id). */
    val command: Int get() = cmd and CMD_MASK

    /** Bit 15 of cmd marks an unsolicited notification. */
    val unsolicited: Boolean get() = cmd and CMD_UNSOLICITED != 0

    /** First structure of the given type, or null. */
    fun find(type: Int): Structure? = structures.firstOrNull { it.type == type }

    fun encode(): ByteArray {
        val body = ByteArrayOutputStream()
        structures.forEach { body.write(it.encode()) }
        if (eom) body.write(EOM)
        val payload = body.toByteArray()
        // Layout is a version byte 1, then cmd and payload length as big-endian 16-bit values,
        // then the payload; the length includes the EOM marker when present.
        return ByteBuffer.allocate(5 + payload.size)
            .put(MSG_START.toByte())
            .putShort(cmd.toShort())
            .putShort(payload.size.toShort())
            .put(payload)
            .array()
    }

    companion object {
        /** Parse one complete message; throws if truncated or malformed. */
        @Throws(WppFormatException::class)
        fun decode(data: ByteArray): Message {
            // The shortest valid frame is the 5-byte header with an empty body.
            if (data.size < 5 || data[0] != MSG_START.toByte()) {
                throw WppFormatException("not a WPP message: ${data.take(8).toByteArray().toHex()}")
            }
            val b = ByteBuffer.wrap(data)
            b.get()
            val cmd = b.short.toInt() and 0xffff
            val length = b.short.toInt() and 0xffff
            // Extra bytes beyond 5 + length are ignored, not rejected.
            if (data.size < 5 + length) {
                throw WppFormatException("truncated: want $length, have ${data.size - 5}")
            }

            val structures = ArrayList<Structure>()
            var eom = false
            var off = 5
            val end = 5 + length
            // Fewer than 4 bytes left at the end cannot form a structure header and are skipped.
            while (off + 4 <= end) {
                // Parsing stops at the EOM marker; anything after it in the body is discarded.
                if (data.copyOfRange(off, off + 4).contentEquals(EOM)) {
                    eom = true
                    break
                }
                val type = u16(data, off)
                val slen = u16(data, off + 2)
                // Structure body is clamped to the end of the message.
                val payload = data.copyOfRange(off + 4, min(off + 4 + slen, end))
                structures.add(Structure(type, payload))
                // The offset advances by the declared length even when the body was clamped, which
                // ends the loop on an oversized length.
                off += 4 + slen
            }
            return Message(cmd, structures, eom)
        }
    }
}
