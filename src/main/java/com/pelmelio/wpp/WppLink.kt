package com.pelmelio.wpp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * One logical WPP link layered over a notify-in callback and a write-out
 * transport. Feed it raw notification chunks; send messages and await replies
 * or gated streams.
 *
 * Concurrency model:
 *  - Watch-initiated messages are handled immediately (a request gets a reply)
 *    and forwarded to [onWatchMessage]. They never consume a pending command
 *    waiter.
 *  - While a command is in flight, only replies addressed to it are consumed.
 *    Any other message is a stray and is ignored, so it can't steal the real
 *    reply.
 *
 * @param eomCommands command numbers whose requests must carry the EOM bit.
 *   Default: the list from the bundled resource.
 */
class WppLink(
    private val schema: Schema,
    private val transport: suspend (ByteArray) -> Unit,
    private val eomCommands: Set<Int> = loadEomCommands(schema),
    private val log: (String) -> Unit = {},
) {
    /** Max characteristic write length (ATT_MTU - 3). */
    var chunkSize: Int = 20

    /**
     * A watch-initiated message. A request among them is first answered on the
     * same command with the reply from [requestHandler], then offered here.
     */
    var onWatchMessage: suspend (Message) -> Unit = {}

    /**
     * Answers a watch-initiated request. Return a reply to provide what was
     * asked, or null to send an empty response on the same command.
     */
    var requestHandler: suspend (Message) -> Message? = { null }

    private val reassembler = Reassembler()
    // Unlimited capacity means trySend in feed never fails or suspends, so a reply is never
    // dropped while no one is waiting.
    private val replies = Channel<Message>(Channel.UNLIMITED)
    // One writer at a time: concurrent sends must not interleave per-chunk,
    // or both messages arrive garbled.
    private val writeLock = Mutex()

    private val errorCmd = schema.cmd("ERROR")

    /**
     * The watch's two-step handshake: a request under PROBE or PROBE_CHALLENGE
     * accepts a reply addressed to either of them.
     */
    private val handshake = setOf(schema.cmd("PROBE"), schema.cmd("PROBE_CHALLENGE"))

    /** Feed one notification chunk; dispatches completed messages. */
    suspend fun feed(chunk: ByteArray) {
        val messages = try {
            reassembler.feed(chunk)
        } catch (e: WppFormatException) {
            // Drop the parse state and keep the pipe up.
            log("!! bad notification: ${e.message}")
            // Discards any partly assembled message, so the next chunk starts a new parse.
            reassembler.reset()
            return
        }
        for (m in messages) {
            // Any of the top two command bits marks a watch-initiated message; bit 0x4000 alone
            // means it is a request that expects an answer. Neither set means a reply to our own
            // command.
            if (m.cmd and CMD_WATCH_INITIATED != 0) {
                // Watch-initiated; a request is answered on the same command,
                // then surfaced.
                if (m.cmd and CMD_WATCH_INITIATED == CMD_WATCH_REQUEST) {
                    // A null from the handler still produces an answer: an empty message on the
                    // same command, so the watch is never left waiting.
                    val reply = requestHandler(m) ?: Message(m.cmd)
                    // The answer goes out before the message is surfaced, and it waits on
                    // writeLock behind any send already in progress.
                    send(reply)
                }
                onWatchMessage(m)
            } else {
                // Command reply/error — only an exchange() waiter consumes us.
                replies.trySend(m)
            }
        }
    }

    /** Write all of a message's bytes out, split to the transport's chunk size. */
    suspend fun send(m: Message) = writeLock.withLock {
        val raw = m.encode()
        // Clamp to the floor (minimum ATT_MTU(23) - 3) so a zero/negative
        // chunk size can't stall the per-write loop.
        val size = maxOf(chunkSize, 20)
        var i = 0
        while (i < raw.size) {
            transport(raw.copyOfRange(i, minOf(i + size, raw.size)))
            // For example, 45 bytes at size 20 go out as writes of 20, 20 and 5.
            i += size
        }
    }

    // Only adds EOM when the command requires it; a request that already carries EOM is left as
    // is.
    private fun withEom(m: Message): Message =
        if (!m.eom && m.command in eomCommands) Message(m.cmd, m.structures, true) else m

    /** Does this reply belong to [request]? (Same command, error, or the
     *  handshake answers — see [handshake].) */
    private fun accepts(request: Message, reply: Message): Boolean {
        // An ERROR reply is always accepted, so a failing command ends the wait instead of timing
        // out.
        val want = mutableSetOf(request.command, errorCmd)
        if (request.command in handshake) want.addAll(handshake)
        return reply.command in want
    }

    /** The next reply that belongs to [request]; strays are ignored. */
    private suspend fun nextReply(request: Message, timeoutMs: Long): Message =
        withTimeout(timeoutMs) {
            while (true) {
                // If no accepted reply arrives in time, withTimeout throws and the exchange fails.
                // Strays do not extend the deadline.
                val reply = replies.receive()
                if (accepts(request, reply)) return@withTimeout reply
                val name = schema.commandNames[reply.command] ?: reply.cmd
                log("!! ignoring stray reply $name")
            }
            // Never reached, because the loop only exits by returning or by timing out. This value
            // only satisfies the block's return type.
            @Suppress("UNREACHABLE_CODE")
            request
        }

    /** Send a command and return the matching reply. */
    suspend fun exchange(request: Message, timeoutMs: Long = 10_000): Message {
        // Drop stale replies left from earlier exchanges so they can't be
        // mistaken for this request's own reply.
        while (replies.tryReceive().isSuccess) { }
        val m = withEom(request)
        send(m)
        return nextReply(m, timeoutMs)
    }

    /**
     * Request a collection: collect the replies belonging to the request until
     * an empty reply arrives. The terminator carries nothing, its presence is
     * the whole signal.
     */
    suspend fun exchangeAll(request: Message, timeoutMs: Long = 15_000): List<Message> {
        val out = mutableListOf(exchange(request, timeoutMs))
        // Each further reply gets its own full timeout, so the total wait grows with the number of
        // replies.
        while (!out.last().isEmptyReply) out.add(nextReply(request, timeoutMs))
        return out
    }

    /**
     * Send a structured command split into messages of at most 8 structures
     * and await the single reply.
     */
    suspend fun sendList(
        cmd: Int,
        structures: List<Structure>,
        timeoutMs: Long = 10_000,
    ): Message {
        // An empty list still goes out as one empty message.
        val chunks = structures.chunked(8)
        // For example, 17 structures go out as groups of 8, 8 and 1. Zero structures go out as one
        // empty group.
        val batches = if (chunks.isEmpty()) listOf(emptyList<Structure>()) else chunks
        // Drop stale replies — see exchange().
        while (replies.tryReceive().isSuccess) { }
        // Everything but the final group goes out without EOM; the final group
        // carries EOM and the watch replies to that one.
        for (batch in batches.dropLast(1)) send(Message(cmd, batch, false))
        val last = Message(cmd, batches.last(), true)
        send(last)
        return nextReply(last, timeoutMs)
    }

    companion object {
        /** Load the EOM-gated command set from the bundled resource. */
        fun loadEomCommands(schema: Schema): Set<Int> {
            val text = WppLink::class.java.classLoader
                ?.getResourceAsStream("eom-commands.json")
                ?.let { s -> s.bufferedReader().use { it.readText() } }
                ?: return emptySet()
            // Throws if the resource is not a JSON array; names missing from the schema are
            // skipped.
            val arr = Json.parseToJsonElement(text) as JsonArray
            return arr.mapNotNull { schema.commands[(it as JsonPrimitive).content] }.toSet()
        }
    }
}

// -----------------------------------------------------------------------------
// Watch-side WPP link constants and helpers.
// -----------------------------------------------------------------------------

const val CMD_WATCH_INITIATED: Int = 0xC000
/**
 * 0x4000 is 0xC000 with its top bit cleared, so the two command codes differ only in bit 15.
 */
const val CMD_WATCH_REQUEST: Int = 0x4000
/**
 * A reply holding only this structure type still counts as empty in isEmptyReply.
 */
const val ST_END_OF_TRANSMISSION: Int = 0x100

/**
 * Number of list entries sent per batch.
 */
const val LIST_BATCH: Int = 8

/**
 * True when the reply carries no structures, or only end-of-transmission
 * structures.
 */
val Message.isEmptyReply: Boolean
    get() = structures.isEmpty() || structures.all { it.type == ST_END_OF_TRANSMISSION }
