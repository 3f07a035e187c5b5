/*
 * Tests the server client and the webhooks over real HTTP, against an in-process JDK HttpServer on
 * a loopback port. Its one handler records each request's method, path, headers and body in seen,
 * then replies through answer. Each test swaps answer to choose the status and body for each path.
 * Assertions check both what the client returns and the requests it recorded.
 */
package com.pelmelio.app.net

import com.pelmelio.app.data.Prefs
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetTest {
    private class Req(val method: String, val path: String, val headers: Map<String, String>, val body: ByteArray)

    /**
     * Guarded by its own lock, since requests are handled on the server's thread, not the test's.
     */
    private val seen = mutableListOf<Req>()
    /**
     * Swapped within a test, and a change applies from the next request.
     */
    private var answer: (Req) -> Pair<Int, String> = { 200 to "" }
    /**
     * Port 0 lets the system pick a free port, which url reads back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val r = Req(ex.requestMethod, ex.requestURI.path, ex.requestHeaders.mapValues { it.value.first() }, ex.requestBody.readBytes())
            synchronized(seen) { seen += r }
            val (code, body) = answer(r)
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body; otherwise the exact size is sent.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"

    @After fun stop() = server.stop(0)

    @Test fun `the client sends its token and reads blobs, family and commands, and a 500 throws`() = runBlocking {
        val client = ServerClient(url, "tok", "dev1")
        // One blob day answers 404 and the other 200. c2 has a null key, so only c1 should come
        // back as a caregiver.
        answer = { r ->
            when (r.path) {
                "/api/v1/family" -> 200 to """{"caregivers":[{"userId":"c1","x25519Pub":"AQID"},{"userId":"c2","x25519Pub":null}]}"""
                "/api/v1/devices/dev1/commands" -> 200 to """[{"id":"k1","ciphertext":"BAU="}]"""
                "/api/v1/blobs/heart/2026-01-01" -> 404 to ""
                "/api/v1/blobs/heart/2026-01-02" -> 200 to "xyz"
                else -> 200 to ""
            }
        }
        client.putBlob("heart", "2026-01-02", byteArrayOf(9))
        // A 404 reads as null, not as an error.
        assertNull(client.getBlob("heart", "2026-01-01"))
        assertArrayEquals("xyz".toByteArray(), client.getBlob("heart", "2026-01-02"))
        assertEquals(listOf("c1"), client.caregivers().map { it.first })
        assertArrayEquals(byteArrayOf(1, 2, 3), client.caregivers().single().second)
        assertArrayEquals(byteArrayOf(4, 5), client.fetch().single().second)
        // 21 alerts go out as two requests, so the client splits them into batches.
        client.postAlerts((1..21).map { Triple("a$it", "c1", byteArrayOf(1)) })
        assertEquals(2, seen.count { it.path == "/api/v1/alerts" })
        assertTrue(seen.all { it.headers["Authorization"] == "Bearer tok" })
        // The only PUT is the blob upload, and its body is the raw bytes.
        assertArrayEquals(byteArrayOf(9), seen.first { it.method == "PUT" }.body)

        answer = { 500 to "boom" }
        // A 500 surfaces as a ServerException carrying the status code.
        val e = runCatching { client.postResult("k1", byteArrayOf(1)) }.exceptionOrNull()
        assertEquals(500, (e as ServerException).code)
    }

    @Test fun `a webhook is signed over its body, and a failure is reported`() = runBlocking {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        // Hook 1 is generic, signed with "key" and takes alerts only. Hook 2 is an unsigned ntfy
        // hook that takes alerts and walks.
        Webhooks.save(prefs, listOf(
            Webhooks.Hook("1", "json", Webhooks.Kind.GENERIC, "$url/hook", "key", setOf("alert")),
            Webhooks.Hook("2", "push", Webhooks.Kind.NTFY, "$url/ntfy", "", setOf("alert", "walk")),
        ))
        val lines = mutableListOf<String>()
        Webhooks.fire(prefs, Webhooks.Event.ALERT, "Fever", "38.4 °C", JSONObject().put("v", 38.4), urgent = true) { lines += it }
        val hook = seen.single { it.path == "/hook" }
        // The expected signature is HMAC-SHA256 over the raw body, in lowercase hex.
        val sig = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("key".toByteArray(), "HmacSHA256")) }
            .doFinal(hook.body).joinToString("") { "%02x".format(it) }
        // The JDK's Headers store a name with its first letter upper case and the rest lower case,
        // so the first lookup matches however the client cased it.
        assertEquals("sha256=$sig", hook.headers["X-pelmelio-signature"] ?: hook.headers["X-PelmeLio-Signature"])
        assertEquals("Fever", JSONObject(String(hook.body)).getString("title"))
        val push = seen.single { it.path == "/ntfy" }
        assertEquals("38.4 °C", String(push.body))
        // An urgent event goes to the ntfy hook with priority 5.
        assertEquals("5", push.headers["Priority"])
        // One "==" log line per hook fired, and both hooks subscribe to alert.
        assertEquals(2, lines.count { it.startsWith("==") })

        answer = { 500 to "" }
        // Only hook 2 takes walks, and its 500 is logged under the hook's name.
        Webhooks.fire(prefs, Webhooks.Event.WALK, "Walk", "2 km", JSONObject()) { lines += it }
        assertEquals("!! webhook push: HTTP 500", lines.last())
    }
}
