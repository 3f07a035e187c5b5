package com.pelmelio.crypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.XECPublicKey
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * PelmeLio E2EE crypto primitives.
 *
 * Uses ONLY platform JCA crypto (no third-party crypto dependency);
 * X25519 goes through `KeyAgreement("XDH")`.
 */
object Crypto {

    // --- envelope version bytes ---
    const val V_BLOB: Byte = 0x01
    const val V_SEAL: Byte = 0x02
    const val V_AUTHBOX: Byte = 0x03

    val CATEGORIES = listOf(
        "heart", "activity", "sleep", "spo2", "ecg", "temperature", "body",
        "workouts", "events", "status", "control", "device",
    )

    private val random = SecureRandom()

    /** True when the platform provides an X25519 ("XDH") KeyAgreement. */
    val supported: Boolean by lazy {
        // This checks only that an XDH KeyAgreement exists; every X25519 call below depends on it.
        runCatching { KeyAgreement.getInstance("XDH") }.isSuccess
    }
    private val kf by lazy { KeyFactory.getInstance("XDH") }

    // --- HKDF-SHA256 (RFC 5869) ---
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: String, length: Int = 32): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // RFC 5869 says an empty salt is replaced by HashLen (32) zero bytes.
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArrayOutputStream()
        var t = ByteArray(0)
        var i = 1
        // Each block is T(i) = HMAC(PRK, T(i-1) | info | i), with the counter as a single byte, so
        // at most 255 blocks (8160 bytes) are defined.
        while (out.size() < length) {
            mac.update(t)
            mac.update(info.toByteArray(Charsets.UTF_8))
            mac.update(i.toByte())
            t = mac.doFinal()
            out.write(t)
            i++
        }
        return out.toByteArray().copyOf(length)
    }

    /** Per-category sync key, derived from the master and the user id. */
    fun categoryKey(master: ByteArray, userId: String, category: String): ByteArray {
        // Only the listed categories get keys, so a typo fails here instead of yielding a key no
        // peer derives.
        require(category in CATEGORIES) { "unknown category $category" }
        // The user id is the HKDF salt and the category sits in info, giving each user and
        // category its own key.
        return hkdf(master, userId.toByteArray(Charsets.UTF_8), "pelmelio/v1/$category")
    }

    // --- Recovery key = Crockford base32 + 2-byte prefix checksum ---
    private const val CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** 32-byte master -> 55 characters in dash-separated groups of 5. */
    fun recoveryEncode(master: ByteArray): String {
        require(master.size == 32)
        val checksum = MessageDigest.getInstance("SHA-256").digest(master).copyOf(2)
        val data = master + checksum // 34 bytes = 272 bits, 3 trailing pad bits
        // The 272 data bits are shifted left by 3 to fill 275 bits, so 55 base32 digits of 5 bits
        // each cover them exactly.
        var n = BigInteger(1, data).shiftLeft(275 - data.size * 8) // pad to 55 chars
        val sb = StringBuilder()
        // The most significant 5-bit group is emitted first; recoveryDecode reads the digits back
        // in the same order.
        for (i in 54 downTo 0) sb.append(CROCKFORD[n.shiftRight(i * 5).toInt() and 31])
        return sb.toString().chunked(5).joinToString("-")
    }

    fun recoveryDecode(text: String): ByteArray {
        val s = text.uppercase()
            .replace("-", "").replace(" ", "")
            .replace('O', '0').replace('I', '1').replace('L', '1') // Crockford aliases
        require(s.length == 55) { "recovery key must have 55 characters" }
        var n = BigInteger.ZERO
        for (c in s) {
            val i = CROCKFORD.indexOf(c)
            require(i >= 0) { "bad character $c" }
            n = n.shiftLeft(5).or(BigInteger.valueOf(i.toLong()))
        }
        // 55 characters carry 275 bits; dropping the 3 low pad bits leaves the 272 bits of master
        // plus checksum.
        val bytes = n.shiftRight(3).toByteArray() // drop 3 pad bits -> 272 bits
        // Strip an optional sign byte, then left-pad to the fixed 34 bytes the
        // checksum was computed over (a high byte < 0x80 makes toByteArray
        // emit 33 bytes but still means the low 272 bits fit in 34).
        val fixed34 = when {
            bytes.size > 34 -> bytes.copyOfRange(bytes.size - 34, bytes.size)
            else -> ByteArray(34 - bytes.size) + bytes
        }
        val master = fixed34.copyOf(32)
        val checksum = MessageDigest.getInstance("SHA-256").digest(master).copyOf(2)
        // A 2-byte truncated SHA-256 catches most typos but leaves about a 1 in 65536 chance that
        // a wrong key still passes.
        require(checksum.contentEquals(fixed34.copyOfRange(32, 34))) { "recovery key checksum mismatch (typo?)" }
        return master
    }

    // --- gzip (raw deflate wrapped in a fixed gzip header and trailer) ---
    fun gzip(data: ByteArray): ByteArray {
        // The true flag means raw deflate with no zlib wrapper, so the hand-written gzip header
        // and trailer frame it.
        val def = Deflater(Deflater.BEST_COMPRESSION, true)
        def.setInput(data); def.finish()
        val body = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        // The loop runs until finished() because one deflate call fills at most 4096 bytes.
        while (!def.finished()) body.write(buf, 0, def.deflate(buf))
        def.end()
        val crc = CRC32().also { it.update(data) }.value
        val out = ByteArrayOutputStream()
        // gzip header: magic 1f 8b, method 8 (deflate), no flags, zero mtime, XFL 2 (maximum
        // compression), OS 3.
        out.write(byteArrayOf(0x1f, 0x8b.toByte(), 8, 0, 0, 0, 0, 0, 2, 3))
        out.write(body.toByteArray())
        for (v in listOf(crc, data.size.toLong()))
            // The trailer holds CRC32 and then the input length mod 2^32, each as 4 little-endian
            // bytes.
            for (i in 0..3) out.write(((v shr (i * 8)) and 0xFF).toInt())
        return out.toByteArray()
    }

    fun gunzip(data: ByteArray): ByteArray =
        GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }

    // --- AES-GCM blob (key = categoryKey) ---
    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, input: ByteArray, aad: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(aad)
        return c.doFinal(input)
    }

    private fun nonce(): ByteArray = ByteArray(12).also { random.nextBytes(it) }

    fun sealBlob(master: ByteArray, userId: String, category: String, bucket: String,
                 json: String, nonce: ByteArray = nonce()): ByteArray {
        val key = categoryKey(master, userId, category)
        val gz = gzip(json.toByteArray(Charsets.UTF_8))
        // The AAD binds the blob to user, category and bucket, so a blob moved to another bucket
        // fails authentication; a '|' inside any field can make two different triples produce the
        // same AAD.
        val aad = "$userId|$category|$bucket".toByteArray(Charsets.UTF_8)
        // Layout is [V_BLOB][nonce 12][ciphertext with 16-byte tag]; openBlob slices at offsets 1
        // and 13 accordingly.
        return byteArrayOf(V_BLOB) + nonce + gcm(Cipher.ENCRYPT_MODE, key, nonce, gz, aad)
    }

    fun openBlob(master: ByteArray, userId: String, category: String, bucket: String,
                 blob: ByteArray): String {
        require(blob[0] == V_BLOB) { "unsupported blob version ${blob[0]}" }
        val key = categoryKey(master, userId, category)
        // A blob shorter than 13 bytes makes copyOfRange throw before any decryption.
        val nonce = blob.copyOfRange(1, 13)
        val ct = blob.copyOfRange(13, blob.size)
        val aad = "$userId|$category|$bucket".toByteArray(Charsets.UTF_8)
        return gunzip(gcm(Cipher.DECRYPT_MODE, key, nonce, ct, aad)).toString(Charsets.UTF_8)
    }

    // --- Generic AEAD payload: caller supplies the AES-GCM key and the AAD.
    //     Same v1 envelope as blobs, gzipped JSON payload. ---
    fun sealBlobAad(key: ByteArray, json: String, aad: String, nonce: ByteArray = nonce()): ByteArray =
        byteArrayOf(V_BLOB) + nonce + gcm(Cipher.ENCRYPT_MODE, key, nonce, gzip(json.toByteArray(Charsets.UTF_8)), aad.toByteArray(Charsets.UTF_8))

    fun openBlobAad(key: ByteArray, blob: ByteArray, aad: String): String {
        require(blob[0] == V_BLOB) { "unsupported blob version ${blob[0]}" }
        val nonce = blob.copyOfRange(1, 13); val ct = blob.copyOfRange(13, blob.size)
        return gunzip(gcm(Cipher.DECRYPT_MODE, key, nonce, ct, aad.toByteArray(Charsets.UTF_8))).toString(Charsets.UTF_8)
    }

    // --- X25519 box ---
    class KeyPair(val `private`: ByteArray) {
        /**
         * The public key is derived on first use, which needs a working XDH provider.
         */
        val `public`: ByteArray by lazy { publicFromPrivate(`private`) }
    }

    fun newKeyPair(): KeyPair = KeyPair(ByteArray(32).also { random.nextBytes(it) })

    /** A user's X25519 identity, derived from the master. */
    fun userKeyPair(master: ByteArray, userId: String): KeyPair =
        KeyPair(hkdf(master, userId.toByteArray(Charsets.UTF_8), "pelmelio/v1/x25519"))

    private fun privKey(raw: ByteArray): PrivateKey =
        kf.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, raw))

    private fun pubKey(raw: ByteArray): PublicKey {
        // X25519 u-coordinates little-endian -> BigInteger.
        val le = raw.copyOf().also { it[31] = (it[31].toInt() and 0x7F).toByte() }.reversedArray()
        return kf.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger(1, le)))
    }

    private fun rawPub(k: PublicKey): ByteArray {
        // BigInteger.toByteArray() gives BIG-endian bytes, possibly prefixed
        // with a 0x00 sign byte when the top bit of the u-coordinate is set.
        // RFC 7748 wants a fixed-width LITTLE-endian 32-byte encoding, so
        // reverse BEFORE truncating.
        val be = (k as XECPublicKey).u.toByteArray()
        // Reversing the big-endian bytes puts any 0x00 sign byte at the high end, where copyOf(32)
        // drops it; a short value is zero-padded at the high end, so the result is always 32
        // little-endian bytes.
        return be.reversedArray().copyOf(32)
    }

    fun publicFromPrivate(raw: ByteArray): ByteArray {
        // public = private scalar applied to base point u=9 (RFC 7748 §6.1).
        val base = ByteArray(32).also { it[0] = 9 }
        return dh(raw, base)
    }

    fun dh(privateRaw: ByteArray, publicRaw: ByteArray): ByteArray {
        val ka = KeyAgreement.getInstance("XDH")
        ka.init(privKey(privateRaw))
        ka.doPhase(pubKey(publicRaw), true)
        return ka.generateSecret()
    }

    /** Anonymous-sender sealed box: only the holder of `recipientPub` can open.
     *  Layout: [VER][ephPub 32][nonce 12][ct] */
    fun seal(recipientPub: ByteArray, plaintext: ByteArray, context: String,
             eph: KeyPair = newKeyPair(), nonce: ByteArray = nonce()): ByteArray {
        // A fresh ephemeral pair per call gives a fresh DH secret and key, so the nonce is never
        // reused under one key.
        val key = hkdf(dh(eph.private, recipientPub), eph.public + recipientPub, "pelmelio/v1/seal")
        val aad = context.toByteArray(Charsets.UTF_8)
        return byteArrayOf(V_SEAL) + eph.public + nonce + gcm(Cipher.ENCRYPT_MODE, key, nonce, plaintext, aad)
    }

    fun openSeal(recipient: KeyPair, box: ByteArray, context: String): ByteArray {
        require(box[0] == V_SEAL) { "not a seal box" }
        val ephPub = box.copyOfRange(1, 33)
        // The salt is ephemeral public then recipient public, the same order seal uses, so both
        // sides derive the same key.
        val key = hkdf(dh(recipient.private, ephPub), ephPub + recipient.public, "pelmelio/v1/seal")
        val nonce = box.copyOfRange(33, 45)
        val ct = box.copyOfRange(45, box.size)
        return gcm(Cipher.DECRYPT_MODE, key, nonce, ct, context.toByteArray(Charsets.UTF_8))
    }

    /** Sender-authenticated box (NaCl crypto_box shape, both DHs). */
    fun authbox(sender: KeyPair, recipientPub: ByteArray, plaintext: ByteArray, context: String,
                eph: KeyPair = newKeyPair(), nonce: ByteArray = nonce()): ByteArray {
        // Mixing the ephemeral DH with the static sender DH authenticates the sender, and each
        // message still gets a fresh key.
        val ikm = dh(eph.private, recipientPub) + dh(sender.private, recipientPub)
        val key = hkdf(ikm, eph.public + recipientPub + sender.public, "pelmelio/v1/authbox")
        val aad = context.toByteArray(Charsets.UTF_8)
        return byteArrayOf(V_AUTHBOX) + sender.public + eph.public + nonce +
            gcm(Cipher.ENCRYPT_MODE, key, nonce, plaintext, aad)
    }

    /** Returns (senderPub, plaintext). When `expectedSender` is given, a box
     *  from any other sender is rejected. */
    fun openAuthbox(recipient: KeyPair, box: ByteArray, context: String,
                    expectedSender: ByteArray? = null): Pair<ByteArray, ByteArray> {
        require(box[0] == V_AUTHBOX) { "not an authbox" }
        val senderPub = box.copyOfRange(1, 33)
        val ephPub = box.copyOfRange(33, 65)
        // This is only a cheap early exit; the AES-GCM tag check below already fails when the
        // claimed senderPub did not produce the box.
        if (expectedSender != null && !expectedSender.contentEquals(senderPub))
            throw IllegalArgumentException("unexpected sender")
        // The recipient repeats the sender's two DHs with the roles swapped, in the same order, so
        // the concatenated IKM and the salt order must match authbox exactly.
        val ikm = dh(recipient.private, ephPub) + dh(recipient.private, senderPub)
        val key = hkdf(ikm, ephPub + recipient.public + senderPub, "pelmelio/v1/authbox")
        val nonce = box.copyOfRange(65, 77)
        val ct = box.copyOfRange(77, box.size)
        val plain = gcm(Cipher.DECRYPT_MODE, key, nonce, ct, context.toByteArray(Charsets.UTF_8))
        return senderPub to plain
    }

}
