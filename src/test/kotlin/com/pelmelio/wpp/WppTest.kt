/*
 * Tests the watch protocol layer without a device. A Peer object stands in for the transport: it
 * reassembles what WppLink writes and feeds replies back in small pieces. Through it the tests
 * check framing and chunking, matching a reply to its request, multi-message collections, requests
 * coming from the watch, ERROR replies, schema encoding and truncation, and the challenge
 * handshake.
 */
package com.pelmelio.wpp

import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WppTest {
    /**
     * Command and structure definitions used to build and decode every message below.
     */
    private val schema = Schema.load()

    /** A peer on the far side of the transport: reassembles what the link writes and answers it. */
    private class Peer(val answer: (Message) -> List<Message>) {
        // Gathers the link's chunked writes back into whole messages.
        val reassembler = Reassembler()
        val writes = mutableListOf<ByteArray>()
        // Set after construction, because the link needs peer::transport and the peer needs the
        // link.
        lateinit var link: WppLink
        suspend fun transport(chunk: ByteArray) {
            writes += chunk
            // Each reassembled message is answered, and every reply is fed back in 7-byte pieces,
            // so the link must also reassemble across many feeds.
            for (m in reassembler.feed(chunk)) for (r in answer(m)) r.encode().toList().chunked(7).forEach { link.feed(it.toByteArray()) }
        }
    }

    @Test fun `a message is framed, chunked and reassembled through the link`() = runBlocking {
        val battery = schema.cmd("BATTERY_STATUS")
        val peer = Peer { m ->
            // a stray reply first, then the real one
            listOf(Message(schema.cmd("TIME_SET")), Message(m.cmd, listOf(schema.encode("BatteryStatus", "batteryPercent" to 81, "batteryMv" to 3900, "batteryState" to 2))))
        }
        val link = WppLink(schema, peer::transport, emptySet())
        peer.link = link
        // 20 bytes is small enough that the long request must be split over several writes.
        link.chunkSize = 20
        // The ProbeReply structure serves only as a bulky payload on the battery command.
        val req = Message(battery, listOf(schema.encode("ProbeReply", "name" to "a long watch name here", "mac" to "00:11:22:33:44:55", "softVersion" to 7)))
        val reply = link.exchange(req)
        assertEquals(battery, reply.command)
        assertEquals(81L, schema.decode(reply.structures.single()).long("batteryPercent"))
        // Every write fits the chunk size and the writes joined give back the encoded request, so
        // chunking only splits bytes.
        assertTrue(peer.writes.size > 1 && peer.writes.all { it.size <= 20 })
        assertArrayEquals(req.encode(), peer.writes.reduce { a, b -> a + b })
        // a frame that fails to decode still lets the whole ones before it through
        assertEquals(listOf(battery), Reassembler().feed(Message(battery).encode() + byteArrayOf(2, 0, 0, 0, 0)).map { it.command })
    }

    @Test fun `a collection ends at the empty reply, and a watch request is answered on its own command`() = runBlocking {
        val get = schema.cmd("VASISTAS_GET")
        val peer = Peer { m ->
            if (m.command == get) listOf(
                Message(get, listOf(schema.encode("WamVasistasHead", "utc" to 1000))),
                Message(get, listOf(schema.encode("VasistasHeartrate", "heartrate" to 60, "quality" to 1))),
                Message(get, eom = true),
            ) else emptyList()
        }
        val link = WppLink(schema, peer::transport, emptySet())
        peer.link = link
        // For the collection, the peer answers with a head, one heart-rate record and an
        // end-of-messages reply; exchangeAll returns all three, the end marker included.
        val all = link.exchangeAll(Sync.message(schema, Sync.PLAN[0], 0))
        assertEquals(3, all.size)
        // The head's utc 1000 and the heart-rate record combine into one sample at 1000 with
        // duration 0, carrying quality as an extra.
        assertEquals(listOf(Sync.Sample(1000, 0, "heart_rate", 60.0, mapOf("quality" to 1.0))), Sync.parse(schema, all))

        var seen: Message? = null
        link.onWatchMessage = { seen = it }
        peer.writes.clear()
        // A command with 0x4000 set arrives from the watch: it is passed to onWatchMessage, and
        // the link writes back a message on the same command.
        Message(0x4000 or schema.cmd("SYNC_REQUEST")).encode().let { link.feed(it) }
        assertEquals(0x4000 or schema.cmd("SYNC_REQUEST"), seen!!.cmd)
        assertEquals(0x4000 or schema.cmd("SYNC_REQUEST"), Message.decode(peer.writes.reduce { a, b -> a + b }).cmd)
        // with both top bits set it is no request: surfaced, not answered
        peer.writes.clear()
        // With 0xC000 set, the message is still passed to onWatchMessage but gets no answer, so
        // nothing is written.
        Message(0xC000 or schema.cmd("SYNC_REQUEST")).encode().let { link.feed(it) }
        assertEquals(0xC000 or schema.cmd("SYNC_REQUEST"), seen!!.cmd)
        assertTrue(peer.writes.isEmpty())
    }

    @Test fun `an ERROR reply ends the exchange`() = runBlocking {
        val peer = Peer { listOf(Message(schema.cmd("ERROR"))) }
        val link = WppLink(schema, peer::transport, emptySet())
        peer.link = link
        // The ERROR reply is returned as the result instead of the exchange waiting for a glance
        // reply.
        assertEquals(schema.cmd("ERROR"), link.exchange(Setup.glance(schema, true)).command)
    }

    @Test fun `schema encodes and decodes a structure, and keeps a truncated prefix`() {
        // The negative gmtOffset checks that signed fields keep their sign.
        val s = schema.encode("TimeSet", "utc" to 1_700_000_000L, "gmtOffset" to -18000, "dstChangeTime" to 0, "nextGmtOffset" to 3600)
        val d = schema.decode(s)
        assertEquals("TimeSet", d.name)
        assertEquals(1_700_000_000L, d.long("utc"))
        assertEquals(-18000L, d.long("gmtOffset"))
        // The negative birth value round-trips as well, and the name reads back as a string.
        val user = schema.decode(Setup.trackerUser(schema, 42, Setup.Profile("Ana", -1000, 1, 170, 65000)).structures.single())
        assertEquals("Ana", user.str("firstName"))
        assertEquals(-1000L, user.long("birth"))
        // The payload is cut to 6 bytes: utc still decodes, the field after it does not fit, and
        // decoding records offset 4 in _truncatedAt.
        val cut = schema.decode(Structure(s.type, s.payload.copyOf(6)))
        assertEquals(4L, cut.fields["_truncatedAt"])
        assertEquals(1_700_000_000L, cut.long("utc"))
    }

    @Test fun `the handshake answers a challenge with SHA-1 of challenge, mac and secret`() {
        val mac = "00:24:E4:AA:BB:CC"
        val challenge = ByteArray(16) { it.toByte() }
        // Parsing the built challenge gives back the MAC, checked next, and the challenge bytes.
        val parsed = Handshake.parseChallenge(Handshake.buildChallenge(schema, mac, challenge))
        assertEquals(mac, parsed.mac)
        val ours = ByteArray(16) { 7 }
        // The reply holds both the response to the watch's challenge and a challenge of our own
        // carrying `ours`, checked at the end.
        val reply = Handshake.challengeReply(schema, parsed, "s3cret", ours)
        val answer = schema.decode(reply.find(schema.type("ProbeChallengeResponse"))!!).bytes("answer")
        // SHA-1 over the challenge, then the MAC text's bytes, then the secret's bytes, in that
        // order.
        val expected = MessageDigest.getInstance("SHA-1").digest(challenge + mac.toByteArray() + "s3cret".toByteArray())
        assertArrayEquals(expected, answer)
        assertArrayEquals(ours, Handshake.parseChallenge(reply.find(schema.type("ProbeChallenge"))!!).challenge)
    }
}
