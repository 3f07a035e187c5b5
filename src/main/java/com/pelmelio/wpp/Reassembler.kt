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
            // A decode failure throws out of feed only when no message came before it in this
            // call; otherwise those messages are returned and the rest of the buffer is dropped.
            out.add(try { Message.decode(buf.copyOfRange(0, 5 + length)) } catch (e: WppFormatException) {
                if (out.isEmpty()) throw e
                reset(); break
            })
            buf = buf.copyOfRange(5 + length, buf.size)
        }

        return out
    }

    fun reset() {
        buf = ByteArray(0)
    }
}
