/*
 * Stores webhook configurations as a JSON array in preferences and delivers app events to them by
 * HTTP POST. load parses the stored array into Hook values and save writes them back. fire reloads
 * the list on each call, keeps the hooks subscribed to the event's key, sends to them one at a
 * time, and reports each outcome through the log callback. send builds either a plain-text ntfy
 * request or a JSON envelope, can sign the exact body bytes with HMAC-SHA256, and turns exceptions
 * or non-2xx statuses into error strings.
 */
package com.pelmelio.app.net

import com.pelmelio.app.data.Prefs
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Webhook / automation integrations: the phone POSTs events to JSON or ntfy push URLs (n8n, Node-RED, Home Assistant, ntfy).
 *
 * Config is a JSON array in preferences.
 */
object Webhooks {
    enum class Kind(val label: String) { GENERIC("JSON (n8n, Node-RED, any URL)"), HOME_ASSISTANT("Home Assistant"), NTFY("ntfy push") }

    enum class Event(val key: String, val label: String) {
        ALERT("alert", "Health alerts (fever, heart rate, SpO2, ECG, no data, battery)"),
        WALK("walk", "Walk finished"),
        WEIGHT("weight", "Weight logged"),
    }

    /**
     * events holds Event.key strings such as "walk", not enum names, because fire matches on the
     * key.
     */
    data class Hook(val id: String, val name: String, val kind: Kind, val url: String, val secret: String, val events: Set<String>)

    /**
     * A single bad entry, such as a missing id or url or an unknown kind name that makes valueOf
     * throw, discards the whole list and returns empty.
     */
    fun load(prefs: Prefs): List<Hook> = runCatching {
        val a = JSONArray(prefs.webhooksJson)
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Hook(
                o.getString("id"), o.optString("name"), Kind.valueOf(o.optString("kind", Kind.GENERIC.name)),
                o.getString("url"), o.optString("secret"),
                o.optJSONArray("events")?.let { ea -> (0 until ea.length()).map { ea.getString(it) }.toSet() } ?: emptySet(),
            )
        }
    }.getOrElse { emptyList() }

    /**
     * kind is written by enum name and read back with valueOf, so renaming a Kind constant stops
     * saved configurations from loading.
     */
    fun save(prefs: Prefs, hooks: List<Hook>) {
        prefs.webhooksJson = JSONArray(hooks.map {
            JSONObject().put("id", it.id).put("name", it.name).put("kind", it.kind.name).put("url", it.url)
                .put("secret", it.secret).put("events", JSONArray(it.events.toList()))
        }).toString()
    }

    /** Fire one event to every matching hook. Never throws; returns a per-hook status line via [log]. */
    suspend fun fire(prefs: Prefs, event: Event, title: String, text: String, data: JSONObject, urgent: Boolean = false, log: (String) -> Unit = {}) {
        // Hooks are sent one after another, so a slow hook delays the later ones by up to its
        // timeouts.
        for (h in load(prefs).filter { event.key in it.events }) {
            val err = send(h, event.key, title, text, data, urgent)
            // A blank name falls back to the kind label, for example "webhook ntfy push".
            val tag = "webhook ${h.name.ifBlank { h.kind.label }}"
            log(if (err == null) "== $tag: ${event.key} sent" else "!! $tag: $err")
        }
    }

    /** POST one payload to one hook. Returns null on success, or an error string. */
    suspend fun send(h: Hook, event: String, title: String, text: String, data: JSONObject, urgent: Boolean = false): String? = withContext(Dispatchers.IO) {
        // Any exception, including a malformed URL, becomes its message or, without one, its class
        // simple name.
        runCatching {
            val conn = (URL(h.url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true; connectTimeout = 10_000; readTimeout = 10_000
                setRequestProperty("User-Agent", "PelmeLio")
            }
            val body: ByteArray = if (h.kind == Kind.NTFY) {
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                conn.setRequestProperty("Title", title)
                // Any event key not listed here gets the "watch" tag.
                conn.setRequestProperty("Tags", when (event) { "walk" -> "walking"; "weight" -> "scales"; "alert" -> "warning"; else -> "watch" })
                // ntfy priorities run from 1 to 5, so an urgent event is sent at the highest level
                // and any other at the default 3.
                conn.setRequestProperty("Priority", if (urgent) "5" else "3")
                text.toByteArray()
            } else {
                val payload = JSONObject().put("source", "PelmeLio").put("event", event)
                    .put("time", Instant.now().toString()).put("title", title).put("message", text).put("data", data)
                conn.setRequestProperty("Content-Type", "application/json")
                payload.toString().toByteArray()
            }
            // This header is set for every kind, so a receiver can route requests without parsing
            // the body.
            conn.setRequestProperty("X-PelmeLio-Event", event)
            if (h.secret.isNotBlank()) {
                val mac = Mac.getInstance("HmacSHA256").apply {
                    init(SecretKeySpec(h.secret.toByteArray(), "HmacSHA256"))
                }
                // The signature covers exactly the bytes written below, as 64 lowercase hex
                // characters, so a receiver must hash the raw body.
                val sig = mac.doFinal(body).joinToString("") { "%02x".format(it) }
                conn.setRequestProperty("X-PelmeLio-Signature", "sha256=$sig")
            }
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            conn.disconnect()
            // Any 2xx status counts as success, so 204 returns null and 404 returns "HTTP 404".
            if (code in 200..299) null else "HTTP $code"
        }.getOrElse { it.message ?: it::class.java.simpleName }
    }
}
