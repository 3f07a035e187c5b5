package com.pelmelio.control

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** A command carried in a [CommandEnvelope]. */
sealed class Command {
    /** A custom notification to show on the watch. */
    data class WatchMessage(val title: String, val body: String) : Command()
    /** Enable or disable one monitoring feature. */
    data class Feature(val name: String, val enabled: Boolean) : Command()
    /** Vibrate the watch so the user can find it, for up to [seconds]. */
    data class FindWatch(val seconds: Int = 10) : Command()
    /** Sync with the watch now. */
    object SyncNow : Command()
    /** Change one enumerated setting ([key] is one of [Command.SETTINGS]). */
    data class Setting(val key: String, val value: JsonPrimitive) : Command()
    /** A command type that isn't recognised. */
    data class Unknown(val type: String) : Command()

    companion object {
        /** Setting keys a [Setting] command may change. */
        val SETTINGS = setOf("time12h", "glance", "fahrenheit", "hr_low", "hr_high", "step_goal", "sleep_goal_s", "wear_pos")
        val FEATURES = setOf("spo2", "ecg", "respiratory_scan", "afib_alert", "irregular_rhythm")

        /** Parse the JSON of a command envelope. */
        fun parseEnvelope(json: String): CommandEnvelope {
            val o = Json.parseToJsonElement(json).jsonObject
            // A missing "v" counts as version 1, so envelopes without a version field are still
            // accepted.
            val v = o["v"]?.jsonPrimitive?.intOrNull ?: 1
            // Any other version is rejected with IllegalArgumentException rather than being parsed
            // by guesswork.
            require(v == 1) { "unsupported command version" }
            // Missing "created" becomes 0 and missing "expires" becomes Long.MAX_VALUE, so an
            // envelope without an expiry never lapses.
            return CommandEnvelope(
                id = o["id"]?.jsonPrimitive?.content.orEmpty(),
                created = o["created"]?.jsonPrimitive?.longOrNull ?: 0L,
                expires = o["expires"]?.jsonPrimitive?.longOrNull ?: Long.MAX_VALUE,
                from = o["from"]?.jsonPrimitive?.content.orEmpty(),
                command = parse(o),
            )
        }

        /** Parse a bare command JSON object. */
        fun parse(json: String): Command = parse(Json.parseToJsonElement(json).jsonObject)

        fun parse(o: JsonObject): Command {
            // Absent "params" becomes an empty object, so each command falls back to its defaults
            // instead of failing.
            val p = o["params"]?.jsonObject ?: JsonObject(emptyMap())
            // A missing "type" falls to Unknown with an empty type, not an error.
            return when (o["type"]?.jsonPrimitive?.content) {
                "watch_message" -> WatchMessage(
                    p["title"]?.jsonPrimitive?.content.orEmpty(),
                    p["body"]?.jsonPrimitive?.content.orEmpty())
                "feature" -> {
                    // A missing name throws IllegalStateException, while an unlisted name below
                    // throws IllegalArgumentException.
                    val name = p["name"]?.jsonPrimitive?.content ?: error("feature without name")
                    require(name in FEATURES) { "unknown feature $name" }
                    // A missing or non-boolean "enabled" turns the feature on.
                    Feature(name, p["enabled"]?.jsonPrimitive?.booleanOrNull ?: true)
                }
                "find_watch" -> FindWatch(p["seconds"]?.jsonPrimitive?.intOrNull ?: 10)
                "sync_now" -> SyncNow
                "setting" -> {
                    // Unlike other commands, a setting fails outright when its key or value is
                    // missing.
                    val key = p["key"]?.jsonPrimitive?.content ?: error("setting without key")
                    require(key in SETTINGS) { "unknown setting $key" }
                    // jsonPrimitive throws if "value" is an object or array, so only scalar values
                    // get through.
                    val value = p["value"]?.jsonPrimitive ?: error("setting without value")
                    Setting(key, value)
                }
                else -> Unknown(o["type"]?.jsonPrimitive?.content.orEmpty())
            }
        }
    }
}
