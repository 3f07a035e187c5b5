package com.pelmelio.wpp

/**
 * Reassembles a stream of byte chunks into whole [Message]s.
 */
class Reassembler {
    private var buf = ByteArray(0)

    /** Append a chunk; return (and consume) every complete message now available. */
    @Throws(WppFormatException::class)
    fun feed(chunk: ByteArray): List<Message> {
        buf += chunk
        val out = ArrayList<Message>()

        while (buf.size >= 5) {
            // The length is read from bytes 3..4 before byte 0 is checked; a bad version byte only
            // surfaces when decode throws.
            val length = u16(buf, 3)
            if (buf.size < 5 + length) break
            // A decode failure throws out of feed, so messages already collected in this call are
            // lost and the bad frame stays at the front of the buffer until reset.
            out.add(Message.decode(buf.copyOfRange(0, 5 + length)))
            buf = buf.copyOfRange(5 + length, buf.size)
        }

        return out
    }

    fun reset() {
        buf = ByteArray(0)
    }
}
