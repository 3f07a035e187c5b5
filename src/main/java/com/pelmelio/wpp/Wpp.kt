package com.pelmelio.wpp

// ---------------------------------------------------------------------------
// Transport constants.
// ---------------------------------------------------------------------------

const val ADVERTISED_SERVICE_UUID = "0000fd77-0000-1000-8000-00805f9b34fb"

/**
 * Keeps the low 14 bits as the command id, dropping the flag bits above it.
 */
const val CMD_MASK = 0x3FFF
/**
 * Top bit of the command word marks a message the band sent on its own.
 */
const val CMD_UNSOLICITED = 0x8000
const val MSG_START = 1

/** WPP channel number. */
const val WPP_CHANNEL = 4
const val WITHINGS_UUID_MARKER = "5749-5448" // "WITH" in ASCII within the UUID

/** End-of-message marker. */
val EOM = byteArrayOf(1, 0, 0, 0)

fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

fun String.hexToBytes(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/** Reads a big-endian u16 at [off]. */
fun u16(b: ByteArray, off: Int): Int = ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)

/**
 * Prefixes a single length byte, and readLp reads that byte back as unsigned 0 to 255.
 */
fun lpBytes(b: ByteArray): ByteArray = byteArrayOf(b.size.toByte()) + b
fun lpString(s: String): ByteArray = lpBytes(s.toByteArray(Charsets.UTF_8))

/**
 * Returns the bytes and the offset just past them. It throws if the buffer is shorter than the
 * length byte claims.
 */
fun readLp(buf: ByteArray, off: Int): Pair<ByteArray, Int> {
    val n = buf[off].toInt() and 0xFF
    return buf.copyOfRange(off + 1, off + 1 + n) to (off + 1 + n)
}

/** Channel number encoded in a characteristic UUID, or -1 if it can't be read. */
fun channelOf(uuid: String): Int = try {
    val u = uuid.lowercase()
    // UUIDs with this marker hold the channel in hex at characters 4 to 7. Other UUIDs hold it as
    // the single digit at index 7.
    if ("494e4753" in u) u.substring(4, 8).toInt(16) else u[7].digitToInt()
} catch (e: Exception) {
    -1
}
