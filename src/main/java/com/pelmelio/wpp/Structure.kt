/*
 * Holds one structure and encodes it big-endian as a u16 type, a u16 payload length, then the
 * payload bytes.
 */
package com.pelmelio.wpp

import java.nio.ByteBuffer

/** A single WPP structure: type, payload. */
class Structure(val type: Int, val payload: ByteArray) {
    fun encode(): ByteArray = ByteBuffer.allocate(4 + payload.size)
        .putShort(type.toShort()).putShort(payload.size.toShort()).put(payload).array()
    override fun toString() = "Structure($type, ${payload.toHex()})"
}
