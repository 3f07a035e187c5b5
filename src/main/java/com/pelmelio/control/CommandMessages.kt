package com.pelmelio.control

import com.pelmelio.wpp.Message
import com.pelmelio.wpp.Schema
import com.pelmelio.wpp.Setup
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int

/**
 * Maps a [Command.Setting] to the matching [Setup] write. The heart-rate thresholds take
 * the other bound from the cached [Setup.Profile] so it isn't clobbered (e.g. hr_low keeps hr_high).
 */
object CommandMessages {
    /**
     * A value that isn't a boolean writes false; a non-integer value for the numeric keys throws
     * when read as an int.
     */
    fun forSetting(schema: Schema, userId: Long, s: Command.Setting, profile: Setup.Profile): Message = when (s.key) {
        "time12h" -> Setup.time12h(schema, s.value.booleanOrNull ?: false)
        "glance" -> Setup.glance(schema, s.value.booleanOrNull ?: false)
        "fahrenheit" -> Setup.fahrenheit(schema, s.value.booleanOrNull ?: false)
        "hr_low" -> Setup.hrThresholds(schema, userId, s.value.int, profile.hrHigh)
        "hr_high" -> Setup.hrThresholds(schema, userId, profile.hrLow, s.value.int)
        "step_goal" -> Setup.stepGoal(schema, s.value.int)
        "sleep_goal_s" -> Setup.sleepGoal(schema, s.value.int)
        "wear_pos" -> Setup.wearPosition(schema, s.value.int)
        else -> error("unknown setting ${s.key}")
    }

    /** Tags for one feature toggle, or empty for unknown features. Pure. */
    fun featureTags(name: String): List<Int> = when (name) {
        "spo2" -> listOf(3, 5)
        "ecg" -> listOf(4)
        "respiratory_scan" -> listOf(9, 10, 11)
        "irregular_rhythm" -> listOf(13, 17)
        "afib_alert" -> listOf(14)
        else -> emptyList()
    }

    /**
     * Vibrate so the user can find the watch: toggle the vibrator motor on and off for
     * [seconds] (one pulse = on 500 ms / off 300 ms = 800 ms), at most 255 pulses.
     */
    fun findWatch(schema: Schema, seconds: Int): Message {
        // E.g. 10 s gives 10000 / 800 = 12 pulses. Because seconds is capped at 60, loops never
        // exceeds 75, so the 255 cap is never reached.
        val loops = (seconds.coerceIn(1, 60) * 1000 / 800).coerceAtMost(255) // 800 ms per on/off pulse
        return Message(
            schema.cmd("VIBRATOR"),
            listOf(schema.encode("VibratorSetSimple", "durationOnMs" to 500, "durationOffMs" to 300, "nbLoop" to loops)),
        )
    }
}
