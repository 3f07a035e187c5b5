package com.pelmelio.wpp

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

/** The WPP association handshake: the messages the app sends and the challenge it expects. */
object Handshake {

    /** The app version sent in the probe. */
    const val APP_VERSION = 202609240L

    /** The PROBE message: the app probe and the OS version. */
    fun probe(schema: Schema, osVersion: Int): Message = Message(
        schema.cmd("PROBE"),
        listOf(
            schema.encode("AppProbe", "os" to 1, "app" to 1, "version" to APP_VERSION),
            schema.encode("AppProbeOsVersion", "osVersion" to osVersion),
        ),
    )

    /** The band's challenge: its mac and the challenge bytes the app has to answer. */
    data class Challenge(val mac: String, val challenge: ByteArray)

    /**
     * The payload holds two length-prefixed fields in order: the mac, then the challenge bytes.
     */
    fun parseChallenge(s: Structure): Challenge {
        // The second value is the offset just past the mac field, where reading the challenge
        // starts.
        val (mac, at) = readLp(s.payload, 0)
        // Any bytes after the challenge are ignored.
        val (challenge, _) = readLp(s.payload, at)
        // The mac is decoded as US-ASCII, the same charset challengeResponse uses to hash it, so
        // the bytes in the digest match what the band sent.
        return Challenge(String(mac, Charsets.US_ASCII), challenge)
    }

    /** Our challenge, to challenge the band back with, filed under the given mac. */
    fun buildChallenge(schema: Schema, mac: String, challenge: ByteArray): Structure =
        schema.encode("ProbeChallenge", "mac" to mac, "challenge" to challenge)


    /** The reply to the band's challenge: it proves the shared secret and challenges the band back
        under the band's mac. */
    @Throws(NoSuchAlgorithmException::class)
    fun challengeReply(schema: Schema, watch: Challenge, secret: String, ours: ByteArray): Message =
        Message(
            schema.cmd("PROBE_CHALLENGE"),
            listOf(schema.encode(
                "ProbeChallengeResponse",
                "answer" to challengeResponse(watch.challenge, watch.mac, secret),
            ), buildChallenge(schema, watch.mac, ours)),
        )

    /** SHA-1(challenge ++ mac ++ secret). */
    @Throws(NoSuchAlgorithmException::class)
    fun challengeResponse(challenge: ByteArray, mac: String, secret: String): ByteArray =
        MessageDigest.getInstance("SHA-1").digest(challenge + mac.toByteArray(Charsets.US_ASCII) + secret.toByteArray(Charsets.US_ASCII))

    /** The ASSOCIATION_KEYS_SET message: an account key and an advertising key, both carrying the secret. */
    fun associationKeys(schema: Schema, accountId: Long, secret: String): Message = Message(
        schema.cmd("ASSOCIATION_KEYS_SET"),
        listOf(
            schema.encode("AccountKey", "id" to accountId, "secret" to secret),
            schema.encode("AdvKey", "secret" to secret),
        ),
    )

    /** A fresh random secret of 32 alphanumeric characters. */
    fun newSecret(random: SecureRandom = SecureRandom()): String =
        (1..32).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(62)] }
            .joinToString("")
}
