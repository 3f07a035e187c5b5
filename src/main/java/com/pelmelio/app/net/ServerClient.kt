/*
 * Sends bearer-token HTTP requests to a server and exchanges JSON bodies carrying Base64
 * ciphertext, plus raw octet-stream blobs. Every public method goes through call, which runs on
 * the IO dispatcher, opens one connection per request and always disconnects. Any status of 400 or
 * above except 404 becomes a ServerException. A 404 comes back to callers, who read it as absent
 * data. fetch and postResult implement CommandSource by polling this device's commands and posting
 * encrypted results.
 */
package com.pelmelio.app.net

import android.util.Base64
import com.pelmelio.control.CommandSource
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the pelmelio family server.
 */
class ServerClient(private val baseUrl: String, private val deviceToken: String, val deviceId: String) :
    CommandSource {

    // Returns the status code and body; 404 is passed through so callers can treat it as absent.
    private suspend fun call(
        method: String,
        path: String,
        body: ByteArray? = null,
        contentType: String = "application/json",
    ): Pair<Int, ByteArray> = withContext(Dispatchers.IO) {
        val c = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            c.apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Authorization", "Bearer $deviceToken")
                setRequestProperty("X-Requested-With", "pelmelio")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", contentType)
                    // The body must be written before responseCode is read, because reading the
                    // code sends the request.
                    outputStream.use { it.write(body) }
                }
            }
            val code = c.responseCode
            val stream = if (code < 400) c.inputStream else c.errorStream
            // errorStream can be null when there is no error body, so a missing stream becomes an
            // empty array.
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            if (code >= 400 && code != 404) {
                // The message keeps only the first 200 characters of the body, so a large error
                // page stays short.
                throw ServerException(code, "$method $path: HTTP $code ${String(bytes).take(200)}")
            }
            code to bytes
        } finally {
            // Runs even when ServerException is thrown, so a failed request still releases its
            // connection.
            c.disconnect()
        }
    }

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    /**
     * DEFAULT decoding also accepts input with line breaks, which NO_WRAP encoding never produces.
     */
    private fun unb64(s: String) = Base64.decode(s, Base64.DEFAULT)

    suspend fun wellKnown(): JSONObject = call("GET", "/.well-known/pelmelio").second.let { JSONObject(String(it)) }

    suspend fun setDevicePubkey(pub: ByteArray) {
        call(
            "PUT", "/api/v1/devices/$deviceId/pubkey",
            JSONObject().put("x25519Pub", b64(pub)).toString().toByteArray(),
        )
    }

    // --- family blobs (ciphertext) ---

    /** Raw encrypted blob bytes, or null if absent. */
    suspend fun getBlob(category: String, bucket: String): ByteArray? {
        val (code, body) = call("GET", "/api/v1/blobs/$category/$bucket")
        return if (code == 404) null else body
    }

    suspend fun putBlob(category: String, bucket: String, blob: ByteArray) {
        call("PUT", "/api/v1/blobs/$category/$bucket", blob, "application/octet-stream")
    }

    /** caregiver user id + their x25519 pub. */
    suspend fun caregivers(): List<Pair<String, ByteArray>> {
        val (code, body) = call("GET", "/api/v1/family")
        // A 404 or an empty body both mean no caregivers, not an error.
        if (code == 404 || body.isEmpty()) return emptyList()
        val arr = JSONObject(String(body)).optJSONArray("caregivers") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            val pub = o.optString("x25519Pub", "")
            // org.json's optString turns a JSON null into the text "null", so both that and a
            // missing key skip the entry.
            if (pub.isEmpty() || pub == "null") null else o.getString("userId") to unb64(pub)
        }
    }

    /** Posts alert envelopes in chunks of 20. */
    suspend fun postAlerts(alerts: List<Triple<String, String, ByteArray>>) { // id, userId, ciphertext
        if (alerts.isEmpty()) return
        // For example, 45 alerts become POSTs of 20, 20 and 5. If one chunk throws, later chunks
        // are not sent and earlier ones stay posted.
        for (chunk in alerts.chunked(20)) {
            val arr = chunk.map { (id, userId, box) ->
                JSONObject().put("id", id).put("userId", userId).put("ciphertext", b64(box))
            }
            call("POST", "/api/v1/alerts", JSONObject().put("alerts", JSONArray(arr)).toString().toByteArray())
        }
    }

    override suspend fun fetch(): List<Pair<String, ByteArray>> {
        val (_, body) = call("GET", "/api/v1/devices/$deviceId/commands")
        // The status is ignored, so a blank body is treated as "[]" and gives an empty list.
        val arr = JSONArray(String(body).ifBlank { "[]" })
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            val box = o.optString("ciphertext", "")
            if (box.isEmpty() || box == "null") null else o.getString("id") to unb64(box)
        }
    }

    override suspend fun postResult(commandId: String, box: ByteArray) {
        call(
            "POST", "/api/v1/devices/$deviceId/commands/$commandId/result",
            JSONObject().put("ciphertext", b64(box)).toString().toByteArray(),
        )
    }
}
