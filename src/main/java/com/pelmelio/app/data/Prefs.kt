/*
 * Keeps the app's persisted settings in one private SharedPreferences file and exposes them as
 * typed properties whose getters read and setters write keys directly. On construction it first
 * copies any entries from a legacy file and then deletes that file. Simple values map to single
 * keys. Composite values, such as the profile, notification forwarding, battery config and state,
 * and alert rules, are stored as JSON strings with short field names, and missing optional fields
 * fall back to defaults. exportJson and importJson round-trip the whole file by tagging each value
 * with its Java type name. Property setters use apply, while migration and import use commit.
 */
package com.pelmelio.app.data

import android.content.Context
import android.content.SharedPreferences
import com.pelmelio.alerts.AlertEngine
import com.pelmelio.alerts.BatteryConfig
import com.pelmelio.alerts.BatteryReading
import com.pelmelio.alerts.BatteryState
import com.pelmelio.alerts.PersonRules
import com.pelmelio.alerts.QuietHours
import com.pelmelio.alerts.Rule
import com.pelmelio.wpp.Setup
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalTime

/** Persisted state: watch identity, user profile, preferences, alert config. */
class Prefs(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    init {
        // Migration runs before any property can be read, so values carried over from the legacy
        // file are visible on first access.
        migrateLegacy(context, prefs)
    }

    /** Moves data from the legacy prefs file, then deletes that file. */
    private fun migrateLegacy(context: Context, into: SharedPreferences) {
        val old = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
        // getSharedPreferences returns an empty store for a file that does not exist, so after a
        // successful migration this returns early and nothing is written.
        if (old.all.isEmpty()) return
        val e = into.edit()
        // Each legacy entry is copied with the putter matching its runtime type, overwriting any
        // same-named key in the new file. Entries of any other type are dropped, and non-String
        // members of a set are filtered out.
        for ((k, v) in old.all) when (v) {
            is String -> e.putString(k, v)
            is Int -> e.putInt(k, v)
            is Long -> e.putLong(k, v)
            is Boolean -> e.putBoolean(k, v)
            is Float -> e.putFloat(k, v)
            is Set<*> -> e.putStringSet(k, v.filterIsInstance<String>().toSet())
            else -> Unit
        }
        // The legacy file is cleared and deleted only when the synchronous commit succeeds, so a
        // failed write leaves the old data in place and the next construction retries.
        if (e.commit()) {
            old.edit().clear().commit()
            context.deleteSharedPreferences(LEGACY_PREFS)
        }
    }

    /**
     * Required fields are read with get* and throw JSONException if absent. Later fields use opt*
     * with defaults, for example a step goal of 10000 and a sleep goal of 28800 seconds, which is
     * 8 hours.
     */
    var profile: Setup.Profile?
        get() = prefs.getString("profile", null)?.let { s ->
            val o = JSONObject(s)
            Setup.Profile(
                o.getString("firstName"),
                o.getLong("birthUtc"),
                o.getInt("gender"),
                o.getInt("heightCm"),
                o.getInt("weightG"),
                o.optInt("stepGoal", 10000),
                o.optInt("sleepGoalS", 28800),
                o.optInt("hrLow", 35),
                o.optInt("hrHigh", 140),
                o.optBoolean("time12h"),
                o.optBoolean("fahrenheit"),
                o.optInt("distanceUnit", Setup.UNIT_KM),
                o.optInt("region", 1),
                o.optBoolean("glance", true),
                o.optInt("wearPosition", Setup.WEAR_LEFT),
            )
        }
        set(v) {
            // Removing the key, rather than storing a null string, makes the getter return null
            // again.
            if (v == null) {
                prefs.edit().remove("profile").apply()
                return
            }
            // The key names written here must match those read by the getter. classificationRegion
            // is stored under "region".
            prefs.edit().putString("profile", JSONObject().apply {
                put("firstName", v.firstName)
                put("birthUtc", v.birthUtc)
                put("gender", v.gender)
                put("heightCm", v.heightCm)
                put("weightG", v.weightG)
                put("stepGoal", v.stepGoal)
                put("sleepGoalS", v.sleepGoalS)
                put("hrLow", v.hrLow)
                put("hrHigh", v.hrHigh)
                put("time12h", v.time12h)
                put("fahrenheit", v.fahrenheit)
                put("distanceUnit", v.distanceUnit)
                put("region", v.classificationRegion)
                put("glance", v.glance)
                put("wearPosition", v.wearPosition)
            }.toString()).apply()
        }

    var watchMac: String?
        get() = prefs.getString("watchMac", null)
        set(v) = prefs.edit().putString("watchMac", v).apply()

    var lastSeenBuild: Int
        get() = prefs.getInt("lastSeenBuild", 0)
        set(v) = prefs.edit().putInt("lastSeenBuild", v).apply()

    var watchModel: String?
        get() = prefs.getString("watchModel", null)
        set(v) = prefs.edit().putString("watchModel", v).apply()

    var lastAddress: String?
        get() = prefs.getString("lastAddress", null)
        set(v) = prefs.edit().putString("lastAddress", v).apply()

    /** Stay connected to the watch in the background. On by default. */
    var stayConnected: Boolean
        get() = prefs.getBoolean("stayConnected", true)
        set(v) = prefs.edit().putBoolean("stayConnected", v).apply()

    /**
     * The constructor defaults equal the fallbacks the watchNotify getter uses for missing JSON
     * fields, so an empty stored object and no stored value produce the same result.
     */
    data class WatchNotify(
        val enabled: Boolean = false,
        val calls: Boolean = true,
        val messages: Boolean = true,
        val apps: Set<String> = emptySet(),
        val showContent: Boolean = true,
        val quietInDnd: Boolean = true,
    )

    var watchNotify: WatchNotify
        get() = runCatching {
            val s = prefs.getString("watchNotify", null) ?: return WatchNotify()
            val o = JSONObject(s)
            // showContent is stored as "content" and quietInDnd as "dnd", matching the setter
            // below.
            WatchNotify(
                enabled = o.optBoolean("enabled"),
                calls = o.optBoolean("calls", true),
                messages = o.optBoolean("messages", true),
                apps = o.optJSONArray("apps")?.let { a -> List(a.length()) { a.getString(it) }.toSet() } ?: emptySet(),
                showContent = o.optBoolean("content", true),
                quietInDnd = o.optBoolean("dnd", true),
            )
        }.getOrDefault(WatchNotify())
        set(v) = prefs.edit().putString(
            "watchNotify",
            JSONObject()
                .put("enabled", v.enabled)
                .put("calls", v.calls)
                .put("messages", v.messages)
                .put("apps", JSONArray(v.apps.toList()))
                .put("content", v.showContent)
                .put("dnd", v.quietInDnd)
                .toString(),
        ).apply()

    /** Pending check-in time (0 = not pending). */
    var checkInPendingUtc: Long
        get() = prefs.getLong("checkInPending", 0L)
        set(v) = prefs.edit().putLong("checkInPending", v).apply()

    /**
     * Raw JSON string handed through unparsed; null when never set.
     */
    var remindersJson: String?
        get() = prefs.getString("reminders", null)
        set(v) = prefs.edit().putString("reminders", v).apply()

    /** JSON array of webhooks, "[]" when unset. */
    var webhooksJson: String
        get() = prefs.getString("webhooks", "[]") ?: "[]"
        set(v) = prefs.edit().putString("webhooks", v).apply()

    /** Map style, "private" by default. */
    var mapStyle: String
        get() = prefs.getString("mapStyle", "private") ?: "private"
        set(v) = prefs.edit().putString("mapStyle", v).apply()

    /** Target body weight in kg, null = unset. */
    var weightGoalKg: Double?
        get() = prefs.getString("weightGoalKg", null)?.toDoubleOrNull()
        set(v) = prefs.edit().putString("weightGoalKg", v?.toString()).apply()

    /** Weight reminder switch. Off by default. */
    var weightReminder: Boolean
        get() = prefs.getBoolean("weightReminder", false)
        set(v) = prefs.edit().putBoolean("weightReminder", v).apply()

    /** Minutes after midnight for the weight reminder (default 07:30). */
    var weightReminderMin: Int
        get() = prefs.getInt("weightReminderMin", 450)
        set(v) = prefs.edit().putInt("weightReminderMin", v).apply()

    /** Health Connect export. Off by default. */
    var healthConnect: Boolean
        get() = prefs.getBoolean("healthConnect", false)
        set(v) = prefs.edit().putBoolean("healthConnect", v).apply()

    /**
     * Zero when the key has never been written.
     */
    var healthConnectUtc: Long
        get() = prefs.getLong("healthConnectUtc", 0L)
        set(v) = prefs.edit().putLong("healthConnectUtc", v).apply()

    var lastSyncUtc: Long
        get() = prefs.getLong("lastSyncUtc", 0L)
        set(v) = prefs.edit().putLong("lastSyncUtc", v).apply()

    /** Ids of tutorials already completed. */
    var tutorialsDone: Set<String>
        get() = prefs.getStringSet("tutorialsDone", emptySet())!!.toSet()
        set(v) = prefs.edit().putStringSet("tutorialsDone", v).apply()

    /**
     * ServerMode.valueOf throws IllegalArgumentException if the stored name matches no enum
     * constant. When nothing is stored the mode is PHONE_ONLY, with empty URL and token.
     */
    var server: ServerConfig
        get() = ServerConfig(
            mode = ServerMode.valueOf(prefs.getString("serverMode", "PHONE_ONLY")!!),
            customUrl = prefs.getString("serverUrl", "")!!,
            deviceToken = prefs.getString("deviceToken", "")!!,
        )
        set(v) = prefs.edit()
            .putString("serverMode", v.mode.name)
            .putString("serverUrl", v.customUrl)
            .putString("deviceToken", v.deviceToken)
            .apply()

    var battery: BatteryConfig
        get() {
            // With no stored value the BatteryConfig defaults apply. Malformed JSON, unlike with
            // watchNotify, propagates as an exception.
            val s = prefs.getString("battery", null) ?: return BatteryConfig()
            val o = JSONObject(s)
            val th = o.getJSONArray("thresholds")
            return BatteryConfig(
                thresholds = List(th.length()) { th.getInt(it) },
                notifyLow = o.getBoolean("low"),
                notifyFull = o.getBoolean("full"),
                notifyChargingStarted = o.optBoolean("charging"),
                forwardToCaregivers = o.getBoolean("forward"),
            )
        }
        set(v) {
            prefs.edit().putString("battery", JSONObject().apply {
                put("thresholds", JSONArray(v.thresholds))
                put("low", v.notifyLow)
                put("full", v.notifyFull)
                put("charging", v.notifyChargingStarted)
                put("forward", v.forwardToCaregivers)
            }.toString()).apply()
        }

    var batteryState: BatteryState
        get() {
            val s = prefs.getString("batteryState", null) ?: return BatteryState()
            val o = JSONObject(s)
            val last = o.optJSONObject("last")?.let {
                // Short keys: p is percent, s is state, mv is millivolts, t is the utc time.
                BatteryReading(it.getInt("p"), it.getInt("s"), it.getInt("mv"), it.getLong("t"))
            }
            // "notified" is required, while "last" and "lowState" may be absent and read back as
            // null and false.
            val na = o.getJSONArray("notified")
            return BatteryState(
                last = last,
                notified = List(na.length()) { na.getInt(it) }.toSet(),
                fullNotified = o.getBoolean("full"),
                lowStateNotified = o.optBoolean("lowState"),
            )
        }
        set(v) {
            prefs.edit().putString("batteryState", JSONObject().apply {
                val l = v.last
                // last is written only when non-null, so its absence is how a null reading
                // round-trips.
                if (l != null) put("last", JSONObject()
                    .put("p", l.percent).put("s", l.state).put("mv", l.millivolts).put("t", l.utc))
                put("notified", JSONArray(v.notified.toList()))
                put("full", v.fullNotified)
                put("lowState", v.lowStateNotified)
            }.toString()).apply()
        }

    var rules: PersonRules
        get() = prefs.getString("rules", null)?.let { rulesFromJson(it) } ?: AlertEngine.defaults("me")
        set(v) = prefs.edit().putString("rules", rulesToJson(v)).apply()

    /**
     * Sets are exported as {"set": [...]}, and every other value as {"v": value, "t": simple class
     * name}. For example, weightReminderMin 450 becomes {"v":450,"t":"Integer"}. The cast assumes
     * SharedPreferences only holds String sets.
     */
    @Suppress("UNCHECKED_CAST")
    fun exportJson(): JSONObject = JSONObject().apply {
        for ((k, v) in prefs.all) when (v) {
            is Set<*> -> put(k, JSONObject().put("set", JSONArray((v as Set<String>).toList())))
            else -> put(k, JSONObject().put("v", v).put("t", v?.javaClass?.simpleName))
        }
    }

    fun importJson(o: JSONObject) {
        // Clearing in the same editor means any key absent from o is removed once the commit runs.
        // If an entry is not a JSONObject, getJSONObject throws before the commit, and the stored
        // prefs stay as they were.
        val e = prefs.edit().clear()
        for (k in o.keys()) {
            val x = o.getJSONObject(k)
            if (x.has("set")) {
                val a = x.getJSONArray("set")
                e.putStringSet(k, List(a.length()) { a.getString(it) }.toSet())
            } else when (x.optString("t")) {
                "Integer" -> e.putInt(k, x.getInt("v"))
                "Long" -> e.putLong(k, x.getLong("v"))
                "Float" -> e.putFloat(k, x.getDouble("v").toFloat())
                "Boolean" -> e.putBoolean(k, x.getBoolean("v"))
                else -> e.putString(k, x.optString("v"))
            }
        }
        // Synchronous, so the imported values are on disk when this returns.
        e.commit()
    }

    companion object {
        private const val PREFS = "pelmelio"

        /** Old file name; contents migrated on open. */
        private const val LEGACY_PREFS = "withthing"

        /**
         * Each rule is stored with its id, enabled flag and a "kind" discriminator, plus
         * kind-specific fields. Quiet hours are stored as a two-element array of LocalTime
         * strings, [start, end], and omitted when null.
         */
        fun rulesToJson(r: PersonRules): String = JSONObject().apply {
            put("person", r.personId)
            r.quietHours?.let {
                put("quiet", JSONArray(listOf(it.start.toString(), it.end.toString())))
            }
            put("rules", JSONArray(r.rules.map { rule ->
                JSONObject().apply {
                    put("id", rule.id)
                    put("enabled", rule.enabled)
                    // Every kind written here needs a matching branch in rulesFromJson, because
                    // unmatched kinds are read back as BatteryLow.
                    when (rule) {
                        is Rule.Above -> {
                            put("kind", "above"); put("metric", rule.metric)
                            put("threshold", rule.threshold); put("minutes", rule.forMinutes)
                        }
                        is Rule.Below -> {
                            put("kind", "below"); put("metric", rule.metric)
                            put("threshold", rule.threshold); put("minutes", rule.forMinutes)
                        }
                        is Rule.EcgNotNormal -> put("kind", "ecg")
                        is Rule.NoData -> { put("kind", "nodata"); put("hours", rule.hours) }
                        is Rule.BatteryLow -> { put("kind", "battery"); put("percent", rule.percent) }
                        is Rule.IllnessSigns -> put("kind", "illness")
                        is Rule.Inactive -> {
                            put("kind", "inactive"); put("hours", rule.hours)
                            put("from", rule.fromHour); put("to", rule.toHour)
                        }
                    }
                }
            }))
        }.toString()

        fun rulesFromJson(j: String): PersonRules {
            val o = JSONObject(j)
            val arr = o.getJSONArray("rules")
            val rules = List(arr.length()) { i ->
                val x = arr.getJSONObject(i)
                val id = x.getString("id"); val en = x.getBoolean("enabled")
                // Any kind not listed, including "battery", becomes BatteryLow, which then
                // requires a "percent" field.
                when (x.getString("kind")) {
                    "above" -> Rule.Above(id, x.getString("metric"), x.getDouble("threshold"),
                        x.getInt("minutes"), en)
                    "below" -> Rule.Below(id, x.getString("metric"), x.getDouble("threshold"),
                        x.getInt("minutes"), en)
                    "ecg" -> Rule.EcgNotNormal(id, en)
                    "nodata" -> Rule.NoData(id, x.getInt("hours"), en)
                    "illness" -> Rule.IllnessSigns(id, en)
                    "inactive" -> Rule.Inactive(id, x.optInt("hours", 4), x.optInt("from", 9),
                        x.optInt("to", 20), en)
                    else -> Rule.BatteryLow(id, x.getInt("percent"), en)
                }
            }.toMutableList()
            val q = o.optJSONArray("quiet")?.let {
                // LocalTime.parse accepts the ISO text that LocalTime.toString wrote, for example
                // "22:00".
                QuietHours(LocalTime.parse(it.getString(0)), LocalTime.parse(it.getString(1)))
            }
            // append default rules whose ids are missing from the stored config
            val person = o.getString("person")
            // For example, stored ids [a, b] and default ids [b, c] give [a, b, c]. The stored b
            // is kept, including its threshold and enabled flag, and c is appended at the end.
            AlertEngine.defaults(person).rules
                .filterNot { d -> rules.any { it.id == d.id } }
                .forEach { rules.add(it) }
            // Quiet hours stay null when the "quiet" array was not stored.
            return PersonRules(person, rules, q)
        }
    }
}
