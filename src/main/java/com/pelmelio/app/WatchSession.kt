package com.pelmelio.app

import android.os.Build
import com.pelmelio.app.ble.WatchConnection
import com.pelmelio.app.ble.WatchException
import com.pelmelio.app.core.WatchManager
import com.pelmelio.wpp.Handshake
import com.pelmelio.wpp.Message
import com.pelmelio.wpp.Schema
import com.pelmelio.wpp.Structure
import com.pelmelio.wpp.Sync
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId

/**
 * High-level operations against the watch: handshake, enrolment, battery, time.
 * Protocol bytes are composed from the dictionary by [Handshake]; this class wraps
 * "decode the reply or throw".
 *
 * Anything the watch sends unprompted is described and written to the log.
 */
class WatchSession(
    private val conn: WatchConnection,
    private val schema: Schema,
    private val secrets: SecretStore,
    private val log: (String) -> Unit,
) {
    private val rng = SecureRandom()

    init {
        // Replaces any handler already set on the link, so only one session at a time receives
        // unprompted messages.
        conn.link.onWatchMessage = { m ->
            log("<< watch ${"%04x".format(m.cmd)} ${schema.describe(m)}")
        }
    }

    data class ProbeResult(
        val name: String,
        val wppMac: String,
        val firmware: Long,
        val factoryState: Long?,
        /** true if the watch proved it holds our secret via the challenge */
        val authenticated: Boolean,
    )

    suspend fun probe(): ProbeResult {
        var reply = send(Handshake.probe(schema, Build.VERSION.SDK_INT))
        var authenticated = false

        if (reply.command == schema.cmd("PROBE_CHALLENGE")) {
            val ch = reply.find(schema.type("ProbeChallenge"))
                ?: throw WatchException("challenge without ProbeChallenge")
            val parsed = Handshake.parseChallenge(ch)

            val keys = secrets.get(parsed.mac)
                ?: throw WatchException("watch ${parsed.mac} is paired, but not with this phone (no secret stored)")

            // A fresh 16-byte random per challenge means a recorded answer cannot be replayed
            // against a later probe.
            val serverRandom = ByteArray(16).also(rng::nextBytes)
            reply = send(Handshake.challengeReply(schema, parsed, keys.secret, serverRandom))

            val answer = reply.find(schema.type("ProbeChallengeResponse"))?.let { schema.decode(it).bytes("answer") }
            // A missing ProbeChallengeResponse leaves authenticated false rather than throwing;
            // probe still returns the ProbeReply data.
            authenticated = answer != null &&
                answer.contentEquals(Handshake.challengeResponse(serverRandom, parsed.mac, keys.secret))
            if (authenticated) log("== watch proved it knows our secret") else log("!! watch did not prove the secret")
        }

        /**
         * After a challenge, reply is the answer to challengeReply, so ProbeReply must arrive in
         * that second message, not the first.
         */
        val reportStruct = reply.find(schema.type("ProbeReply")) ?: throw WatchException("no ProbeReply")
        val r = schema.decode(reportStruct)
        val factory = reply.find(schema.type("FactoryState"))?.let { schema.decode(it).long("value") }

        return ProbeResult(
            name = r.str("name"),
            wppMac = r.str("mac"),
            firmware = r.long("softVersion"),
            factoryState = factory,
            authenticated = authenticated,
        )
    }

    /**
     * Enrol a fresh watch: mint a secret, store it, write our association keys and set
     * the clock. SETUP_OK is not sent here.
     *
     * We refuse to write over a watch that is not in factory state; it must be reset first.
     */
    suspend fun enrol(probe: ProbeResult) {
        // A null factory state (no FactoryState structure in the probe reply) is refused too, not
        // only values other than 1.
        if (probe.factoryState != 1L) {
            throw WatchException("watch is not in factory state; reset it first")
        }

        // nextInt(Int.MAX_VALUE) keeps the account id in 0..Int.MAX_VALUE-1, never negative.
        val keys = SecretStore.WatchKeys(accountId = rng.nextInt(Int.MAX_VALUE).toLong(), secret = Handshake.newSecret(rng))
        // The secret is stored before it is sent, so a failed association write still leaves keys
        // on the phone for this MAC; a later enrol overwrites them.
        secrets.put(probe.wppMac, keys)

        // Associate and set the clock before SETUP_OK.
        writeKeys(keys)
        setTime()

        log("== keys written to ${probe.wppMac}; configuring before SETUP_OK")
    }

    /**
     * Re-associate with a watch we are already paired to, using the stored keys.
     * Returns false if no keys are stored for [wppMac].
     */
    suspend fun reassociate(wppMac: String): Boolean {
        val keys = secrets.get(wppMac) ?: return false
        // An ERROR reply throws, while a missing key returns false, so callers can tell "not
        // paired here" from "refused".
        writeKeys(keys)
        return true
    }

    /** Writes the association keys; throws when the watch answers ERROR. */
    private suspend fun writeKeys(keys: SecretStore.WatchKeys) {
        val r = send(Handshake.associationKeys(schema, keys.accountId, keys.secret))
        if (r.command == schema.cmd("ERROR")) throw WatchException("the watch rejected our association keys")
    }

    suspend fun battery(): String {
        val r = send(Message(schema.cmd("BATTERY_STATUS")))
        val b = schema.decode(r.find(schema.type("BatteryStatus")) ?: throw WatchException("no BatteryStatus"))
        return "${b.long("batteryPercent")}% (${b.long("batteryMv")} mV, state ${b.long("batteryState")})"
    }

    suspend fun setTime() {
        val now = Instant.now()

        // When there is no upcoming offset transition, dstChangeTime is 0 and
        // nextGmtOffset stays at the current offset.
        val zone = ZoneId.systemDefault()
        val rules = zone.rules
        // Offset is in seconds, e.g. UTC+5:30 gives 19800.
        val offsetNow = rules.getOffset(now).totalSeconds
        // nextTransition is null for fixed-offset zones; the TimeSet fields below fall back to 0
        // and the current offset in that case.
        val next = rules.nextTransition(now)

        val r = send(
            Message(
                schema.cmd("TIME_SET"),
                listOf(
                    schema.encode(
                        "TimeSet",
                        "utc" to now.epochSecond,
                        "gmtOffset" to offsetNow,
                        "dstChangeTime" to (next?.instant?.epochSecond ?: 0L),
                        "nextGmtOffset" to (next?.offsetAfter?.totalSeconds ?: offsetNow),
                    ),
                ),
            ),
        )
        // A reply without TimeSetReply is accepted silently; only the drift log is skipped.
        r.find(schema.type("TimeSetReply"))?.let { log("== time set, drift ${schema.decode(it).long("drift")} s") }
    }

    /** exchange + log, one place the dance goes through */
    suspend fun send(m: Message): Message {
        // Only the first line of the description is logged for outgoing messages; replies are
        // logged in full.
        log(">> ${schema.describe(m).lineSequence().first()}")
        val reply = conn.exchange(m)
        log("<< ${schema.describe(reply)}")
        return reply
    }

    /** send, and only log an ERROR reply instead of treating it as a failure */
    suspend fun sendIgnoreError(m: Message): Message = send(m).also {
        if (it.command == schema.cmd("ERROR")) log("!! ${schema.commandNames[m.command]} refused (ignored)")
    }

    /**
     * Reads the watch's state, read-only: every GET of [WatchManager.OFFICIAL_STATE] that this
     * schema knows, each reply logged next to its reference value.
     */
    suspend fun readMeasureState() {
        for ((name, reference) in WatchManager.OFFICIAL_STATE) {
            val cmd = schema.commands["CMD_$name"]
            if (cmd == null) { log("== $name: not in this schema"); continue }
            val r = send(Message(cmd))
            log("== $name: ${schema.describe(r).lines().drop(1).joinToString(";") { it.trim() }.ifBlank { "(empty)" }} (reference: $reference)")
        }
    }

    /** Ends the setup's sync session on the watch. */
    suspend fun sendSetupSync() { send(Sync.ok(schema)) }

    /** SETUP_OK: the last step of setup. */
    suspend fun sendSetupDone() {
        val r = send(Message(schema.cmd("SETUP_OK")))
        if (r.command == schema.cmd("ERROR")) throw WatchException("the watch rejected SETUP_OK")
    }

    /** "Are you OK?" on the wrist: three long buzzes to draw attention to the phone's question. */
    suspend fun checkIn() {
        send(Message(schema.cmd("VIBRATOR"), listOf(schema.encode("VibratorSetSimple",
            "durationOnMs" to 1000, "durationOffMs" to 500, "nbLoop" to 3))))
    }

    /** send a command without waiting for its reply */
    suspend fun post(m: Message) {
        log(">> ${schema.describe(m).lineSequence().first()}")
        conn.link.send(m)
    }

    /** stream a command whose reply spans several messages. */
    suspend fun sendAll(m: Message): List<Message> {
        log(">> ${schema.describe(m).lineSequence().first()} (streamed)")
        val all = conn.link.exchangeAll(m)
        // Raw sensor chunks would flood the debug log, so they stay in the returned
        // data and out of the transcript; only their count is logged.
        val signals = all.count { msg -> msg.structures.any { it.type == schema.type("StoredSignalData") } }
        all.filterNot { msg -> msg.structures.any { it.type == schema.type("StoredSignalData") } }
            .forEach { log("<< ${schema.describe(it)}") }
        if (signals > 0) {
            // Falls back to "reply" when the command id has no name in the dictionary.
            val name = schema.commandNames[m.command] ?: "reply"
            log("<< $name: $signals raw signal chunk${if (signals == 1) "" else "s"} (not shown)")
        }
        return all
    }

    /**
     * Send a command carrying a list of structures. Only the item count is logged on the
     * way out; the reply is logged in full.
     */
    suspend fun sendList(cmdName: String, items: List<Structure>): Message {
        log(">> $cmdName (${items.size} items)")
        val reply = conn.link.sendList(schema.cmd(cmdName), items)
        log("<< ${schema.describe(reply)}")
        return reply
    }
}
