// A small working replacement of the family server that the app links to (ServerMode CUSTOM),
// which these machines don't have. It serves only the endpoints that ServerClient calls, on
// 127.0.0.1, and keeps everything in a data folder:
//   devices.json                    {"<deviceId>": {"token": "...", "userId": "..."}}  (who may call)
//   family/<userId>.json            {"caregivers": [{"userId": "...", "x25519Pub": "<base64>"}]}
//   commands/<deviceId>/<id>.box    sealed commands that a caregiver queued for the device
//   pubkeys/<deviceId>.json         the device's public key, as the device published it
//   blobs/<userId>/<category>/<bucket>, alerts/<caregiverId>/<id>.box, results/<deviceId>/<id>.box
// A caregiver's side is files in that folder. Nothing is canned: every answer is read from it.
// Run: stubs/server/serve DATA_DIR [PORT]; with an empty DATA_DIR it first makes one account (a
// device, its token and a user, with a recovery key from a fresh key) and prints what to type into
// the app's Settings.
package standin.server

import com.pelmelio.crypto.Crypto
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(private val data: File, port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    private class Caller(val deviceId: String, val userId: String)

    fun start(): StandInServer { http.createContext("/") { ex -> runCatching { route(ex) }.onFailure { reply(ex, 500, it.message ?: "error") } }; http.start(); return this }
    fun stop() = http.stop(0)

    private fun reply(ex: HttpExchange, code: Int, body: String = "", bytes: ByteArray = body.toByteArray()) {
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    /** The device whose bearer token this is, from devices.json; null when none matches. */
    private fun caller(ex: HttpExchange): Caller? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val devices = File(data, "devices.json").takeIf { it.exists() }?.let { JSONObject(it.readText()) } ?: return null
        return devices.keys().asSequence().firstOrNull { devices.getJSONObject(it).optString("token") == token }
            ?.let { Caller(it, devices.getJSONObject(it).getString("userId")) }
    }

    private fun safe(part: String) = part.takeIf { it.matches(Regex("[A-Za-z0-9_.:\\-]+")) && it != "." && it != ".." }
        ?: throw IllegalArgumentException("bad path part $part")

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/').split('/').drop(1)
        val method = ex.requestMethod
        if (path == listOf(".well-known", "pelmelio")) {
            val devices = File(data, "devices.json").takeIf { it.exists() }?.let { JSONObject(it.readText()).length() } ?: 0
            return reply(ex, 200, JSONObject().put("api", "v1").put("devices", devices).toString())
        }
        val c = caller(ex) ?: return reply(ex, 401, "unknown device token")
        val body = ex.requestBody.readBytes()
        val p = path.drop(2) // after api/v1
        when {
            p.size == 3 && p[0] == "devices" && p[2] == "pubkey" && method == "PUT" -> {
                if (safe(p[1]) != c.deviceId) return reply(ex, 403, "not this device")
                File(data, "pubkeys").mkdirs()
                File(data, "pubkeys/${c.deviceId}.json").writeBytes(body)
                reply(ex, 204)
            }
            p.size == 3 && p[0] == "blobs" -> {
                val f = File(data, "blobs/${c.userId}/${safe(p[1])}/${safe(p[2])}")
                when (method) {
                    "GET" -> if (f.exists()) reply(ex, 200, bytes = f.readBytes()) else reply(ex, 404)
                    "PUT" -> { f.parentFile.mkdirs(); f.writeBytes(body); reply(ex, 204) }
                    else -> reply(ex, 405)
                }
            }
            p == listOf("family") && method == "GET" -> {
                val f = File(data, "family/${c.userId}.json")
                reply(ex, 200, if (f.exists()) f.readText() else JSONObject().put("caregivers", JSONArray()).toString())
            }
            p == listOf("alerts") && method == "POST" -> {
                val alerts = JSONObject(String(body)).getJSONArray("alerts")
                for (i in 0 until alerts.length()) {
                    val a = alerts.getJSONObject(i)
                    val f = File(data, "alerts/${safe(a.getString("userId"))}/${safe(a.getString("id"))}.box")
                    f.parentFile.mkdirs()
                    f.writeBytes(Base64.getDecoder().decode(a.getString("ciphertext")))
                }
                reply(ex, 204)
            }
            p.size == 3 && p[0] == "devices" && p[2] == "commands" && method == "GET" -> {
                if (safe(p[1]) != c.deviceId) return reply(ex, 403, "not this device")
                val done = File(data, "results/${c.deviceId}").list().orEmpty().toSet()
                val queued = File(data, "commands/${c.deviceId}").listFiles().orEmpty()
                    .filter { it.name.endsWith(".box") && it.name !in done }.sortedBy { it.name }
                reply(ex, 200, JSONArray(queued.map {
                    JSONObject().put("id", it.name.removeSuffix(".box")).put("ciphertext", Base64.getEncoder().encodeToString(it.readBytes()))
                }).toString())
            }
            p.size == 5 && p[0] == "devices" && p[2] == "commands" && p[4] == "result" && method == "POST" -> {
                if (safe(p[1]) != c.deviceId) return reply(ex, 403, "not this device")
                val f = File(data, "results/${c.deviceId}/${safe(p[3])}.box")
                f.parentFile.mkdirs()
                f.writeBytes(Base64.getDecoder().decode(JSONObject(String(body)).getString("ciphertext")))
                reply(ex, 204)
            }
            else -> reply(ex, 404)
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val dir = File(args.getOrNull(0) ?: error("usage: serve DATA_DIR [PORT]")).apply { mkdirs() }
            val s = StandInServer(dir, args.getOrNull(1)?.toInt() ?: 8765).start()
            println("stand-in server on ${s.url}, data in ${dir.absolutePath}")
            if (dir.list().isNullOrEmpty()) {
                val random = SecureRandom()
                fun hex(n: Int) = ByteArray(n).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                val device = "device-${hex(4)}"; val token = hex(16); val user = "user-${hex(4)}"
                File(dir, "devices.json").writeText(JSONObject().put(device, JSONObject().put("token", token).put("userId", user)).toString())
                println("A new account; in the app, Settings → Server account → My server:")
                println("  Server URL    ${s.url}\n  Device id     $device\n  Device token  $token\n  User id       $user")
                println("  Recovery key  ${Crypto.recoveryEncode(ByteArray(32).also(random::nextBytes))}")
            }
            Thread.currentThread().join()
        }
    }
}
