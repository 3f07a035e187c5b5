/*
 * Tests the crypto helpers from one fixed master key: blobs bound to user, category and bucket,
 * anonymous seals and sender-authenticated boxes between key pairs, the recovery-key text form
 * with its checksum, and the merging of JSON record documents by time.
 */
package com.pelmelio.crypto

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CryptoTest {
    /**
     * A fixed 32-byte master, so the derived user keys and recovery text are the same on every
     * run.
     */
    private val master = ByteArray(32) { (it * 7).toByte() }

    @Test fun `a blob opens with the same user, category and bucket only`() {
        val blob = Crypto.sealBlob(master, "u1", "heart", "2026-01-02", """{"a":1}""")
        assertEquals("""{"a":1}""", Crypto.openBlob(master, "u1", "heart", "2026-01-02", blob))
        // Only the bucket differs from the sealing call, and opening must fail, so the bucket is
        // bound into the blob.
        assertTrue(runCatching { Crypto.openBlob(master, "u1", "heart", "2026-01-03", blob) }.isFailure)
    }

    @Test fun `seal and authbox open for their recipient and sender`() {
        val carer = Crypto.newKeyPair()
        val me = Crypto.userKeyPair(master, "u1")
        // A seal needs only the recipient's public key; opening needs the recipient's key pair and
        // the same context string.
        assertArrayEquals("hi".toByteArray(), Crypto.openSeal(carer, Crypto.seal(carer.public, "hi".toByteArray(), "ctx"), "ctx"))
        val box = Crypto.authbox(me, carer.public, "cmd".toByteArray(), "ctx")
        // openAuthbox takes the expected sender key and returns the sender's public key along with
        // the plaintext.
        val (sender, plain) = Crypto.openAuthbox(carer, box, "ctx", me.public)
        assertArrayEquals(me.public, sender)
        assertArrayEquals("cmd".toByteArray(), plain)
        // Naming a different expected sender, here the carer's own key, must make opening fail.
        assertTrue(runCatching { Crypto.openAuthbox(carer, box, "ctx", carer.public) }.isFailure)
    }

    @Test fun `a recovery key round-trips and a typo is refused`() {
        val key = Crypto.recoveryEncode(master)
        // A 32-byte master encodes to 65 characters.
        assertEquals(55 + 10, key.length)
        // The lowercased key still decodes to the same bytes, so decoding ignores case.
        assertArrayEquals(master, Crypto.recoveryDecode(key.lowercase()))
        // Swaps the character at index 3 for "A" or "B", whichever differs from it, so exactly one
        // character changes.
        val typo = key.replaceRange(3, 4, if (key[3] == 'A') "B" else "A")
        // The failure must come from the checksum, not from a later decode of wrong bytes.
        assertTrue(runCatching { Crypto.recoveryDecode(typo) }.exceptionOrNull()!!.message!!.contains("checksum"))
    }

    @Test fun `records merge by time, newest point wins, sorted`() {
        val old = Records.parse("""{"hr":[{"t":20,"bpm":60},{"t":10,"bpm":55}],"note":"a"}""")
        val new = Records.parse("""{"hr":[{"t":20,"bpm":62},{"t":30,"bpm":70}],"note":"b"}""")
        // Both inputs have t=20, and the new point (bpm 62) wins; the result is sorted by t as 10,
        // 20, 30. The scalar "note" takes the new value "b".
        val merged = Records.merge(old, new)
        val hr = merged["hr"] as JsonArray
        assertEquals(listOf("10", "20", "30"), hr.map { it.jsonObject["t"]!!.jsonPrimitive.content })
        assertEquals("62", hr[1].jsonObject["bpm"]!!.jsonPrimitive.content)
        assertEquals("b", merged["note"]!!.jsonPrimitive.content)
    }
}
