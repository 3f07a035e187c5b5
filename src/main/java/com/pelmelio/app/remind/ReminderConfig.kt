/*
 * Holds the user's reminder settings and round-trips them through a JSON string. toJson writes
 * every field under a fixed key, and fromJson reads those keys back with the same defaults as the
 * constructor, so a string from toJson rebuilds an equal config.
 */
package com.pelmelio.app.remind

import org.json.JSONArray
import org.json.JSONObject

/** User-configurable reminder settings. */
data class ReminderConfig(
    val move: Boolean = false,
    val moveFrom: Int = 9, val moveTo: Int = 18, val moveSteps: Int = 250,
    val water: Boolean = false, val waterEveryMin: Int = 120, val waterFrom: Int = 9, val waterTo: Int = 21,
    val bedtime: Boolean = false, val bedtimeAt: String = "22:30",
    val meds: List<Med> = emptyList(),
    val vibrateWatch: Boolean = true,
    val chime: Boolean = false, val chimeFrom: Int = 8, val chimeTo: Int = 21,
) {
    /**
     * Each med keeps its time as an unparsed string, and on defaults to true, also when read from
     * JSON.
     */
    data class Med(val id: String, val label: String, val at: String, val on: Boolean = true)

    /**
     * Two keys differ from the property names: waterEveryMin is stored as "waterEvery" and
     * vibrateWatch as "vibrate", and fromJson reads those same keys.
     */
    fun toJson(): String = JSONObject()
        .put("move", move).put("moveFrom", moveFrom).put("moveTo", moveTo).put("moveSteps", moveSteps)
        .put("water", water).put("waterEvery", waterEveryMin).put("waterFrom", waterFrom).put("waterTo", waterTo)
        .put("bedtime", bedtime).put("bedtimeAt", bedtimeAt)
        .put("vibrate", vibrateWatch)
        .put("chime", chime).put("chimeFrom", chimeFrom).put("chimeTo", chimeTo)
        .put("meds", JSONArray(meds.map { JSONObject().put("id", it.id).put("label", it.label).put("at", it.at).put("on", it.on) }))
        .toString()

    companion object {
        fun fromJson(s: String?): ReminderConfig {
            if (s == null) return ReminderConfig()
            // A missing key falls back to its constructor default, but any exception, such as
            // malformed JSON or a med entry without id, label or at, drops everything and returns
            // the all-default config.
            return runCatching {
                val j = JSONObject(s)
                ReminderConfig(
                    move = j.optBoolean("move"), moveFrom = j.optInt("moveFrom", 9), moveTo = j.optInt("moveTo", 18), moveSteps = j.optInt("moveSteps", 250),
                    water = j.optBoolean("water"), waterEveryMin = j.optInt("waterEvery", 120), waterFrom = j.optInt("waterFrom", 9), waterTo = j.optInt("waterTo", 21),
                    bedtime = j.optBoolean("bedtime"), bedtimeAt = j.optString("bedtimeAt", "22:30"),
                    vibrateWatch = j.optBoolean("vibrate", true),
                    chime = j.optBoolean("chime"), chimeFrom = j.optInt("chimeFrom", 8), chimeTo = j.optInt("chimeTo", 21),
                    meds = j.optJSONArray("meds")?.let { a -> List(a.length()) { i -> a.getJSONObject(i).let { Med(it.getString("id"), it.getString("label"), it.getString("at"), it.optBoolean("on", true)) } } } ?: emptyList(),
                )
            }.getOrDefault(ReminderConfig())
        }
    }
}
