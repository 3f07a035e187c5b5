/*
 * Builds the WPP messages that configure a device during first-time setup. Each builder asks the
 * Schema for a command id by name, encodes named fields into Structures and wraps them in a
 * Message. The unit setters share userUnit, which pairs a unit type code with a unit code. steps
 * assembles a fixed, ordered list of messages from one Profile. screenList and featureTags return
 * bare Structure lists rather than Messages.
 */
package com.pelmelio.wpp

import java.time.Instant
import java.time.ZoneId

/**
 * First-time device setup over WPP: builds the messages for the setup batch.
 */
object Setup {

    /**
     * Unit type codes, sent as the "type" field of a UserUnit message.
     */
    const val UNIT_TYPE_TEMPERATURE = 1
    const val UNIT_TYPE_DISTANCE = 2
    const val UNIT_TYPE_TIME = 4

    /**
     * Unit codes. Each one is paired with its matching type in userUnit, for example UNIT_MILES
     * with UNIT_TYPE_DISTANCE.
     */
    const val UNIT_CELSIUS = 19
    const val UNIT_FAHRENHEIT = 20
    const val UNIT_KM = 24
    const val UNIT_MILES = 25
    const val UNIT_TIME_24H = 26
    const val UNIT_TIME_12H = 27

    /**
     * Values for the "value" field of TrackerWearPos. Profile defaults to WEAR_LEFT.
     */
    const val WEAR_RIGHT_UNVERIFIED = 1
    const val WEAR_LEFT = 2

    /**
     * Setup input for steps. weightG is in grams and heightCm in centimetres. The default
     * sleepGoalS of 28_800 is 8 hours in seconds. distanceUnit holds a unit code itself rather
     * than a flag, so steps passes it straight to userUnit.
     */
    data class Profile(
        val firstName: String,
        val birthUtc: Long,
        val gender: Int,
        val heightCm: Int,
        val weightG: Int,
        val stepGoal: Int = 10_000,
        val sleepGoalS: Int = 28_800,
        val hrLow: Int = 35,
        val hrHigh: Int = 140,
        val time12h: Boolean = false,
        val fahrenheit: Boolean = false,
        val distanceUnit: Int = UNIT_KM,
        val classificationRegion: Int = 1,
        val glance: Boolean = true,
        val wearPosition: Int = WEAR_LEFT,
    )

    /**
     * The offset and next transition are both read from the zone rules at the same instant. For a
     * fixed-offset zone, nextTransition is null. For example, a zone fixed at +3600 yields
     * gmtOffset 3600, dstChangeTime 0 and nextGmtOffset 3600.
     */
    fun timeSet(schema: Schema, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): Message {
        val rules = zone.rules
        val offset = rules.getOffset(now).totalSeconds
        val next = rules.nextTransition(now)
        val fields = schema.encode(
            "TimeSet",
            "utc" to now.epochSecond,
            "gmtOffset" to offset,
            "dstChangeTime" to (next?.instant?.epochSecond ?: 0L),
            "nextGmtOffset" to (next?.offsetAfter?.totalSeconds ?: offset),
        )
        return Message(schema.cmd("TIME_SET"), listOf(fields))
    }

    /**
     * The cmd and rc fields are always sent as 0. Only type and unit vary.
     */
    fun userUnit(schema: Schema, type: Int, unit: Int): Message {
        val fields = schema.encode(
            "UserUnit",
            "cmd" to 0,
            "rc" to 0,
            "type" to type,
            "unit" to unit,
        )
        return Message(schema.cmd("USER_UNIT"), listOf(fields))
    }

    /**
     * For example, on = true sends type 4 with unit 27, and on = false sends type 4 with unit 26.
     */
    fun time12h(schema: Schema, on: Boolean) = userUnit(schema, UNIT_TYPE_TIME, if (on) UNIT_TIME_12H else UNIT_TIME_24H)

    fun fahrenheit(schema: Schema, on: Boolean) = userUnit(schema, UNIT_TYPE_TEMPERATURE, if (on) UNIT_FAHRENHEIT else UNIT_CELSIUS)

    fun distance(schema: Schema, miles: Boolean) = userUnit(schema, UNIT_TYPE_DISTANCE, if (miles) UNIT_MILES else UNIT_KM)

    /**
     * The boolean is encoded as status 1 for on and 0 for off.
     */
    fun glance(schema: Schema, on: Boolean) = Message(
        schema.cmd("GLANCE_SET"),
        listOf(schema.encode("GlanceStatus", "status" to if (on) 1 else 0)),
    )

    /** Turns one of the watch's own (local) notifications on or off. */
    fun localNotify(schema: Schema, id: Int, on: Boolean) = Message(
        schema.cmd("LOCAL_NOTIFICATIONS_CONFIG_SET"),
        listOf(schema.encode("LocalNotification", "id" to id, "status" to if (on) 1 else 0)),
    )

    fun wearPosition(schema: Schema, value: Int) = Message(
        schema.cmd("SET_TRACKER_WEAR_POS"),
        listOf(schema.encode("TrackerWearPos", "value" to value)),
    )

    /**
     * The step goal is sent as goalType 0 with the step count as its value.
     */
    fun stepGoal(schema: Schema, steps: Int) = Message(
        schema.cmd("TRACKER_GOAL_SET"),
        listOf(schema.encode("TrackerGoal", "goalType" to 0, "value" to steps)),
    )

    /**
     * The sleep goal is encoded as a Duration structure whose value is in seconds.
     */
    fun sleepGoal(schema: Schema, seconds: Int) = Message(
        schema.cmd("TRACKER_SLEEP_DURATION_SET"),
        listOf(schema.encode("Duration", "value" to seconds)),
    )

    /**
     * The message carries three structures in order: the user Id, then a Threshold with id 2
     * holding the low bound, then a Threshold with id 1 holding the high bound. Both thresholds
     * are enabled with exponent 0.
     */
    fun hrThresholds(schema: Schema, userId: Long, low: Int, high: Int): Message {
        val fields = listOf(
            schema.encode("Id", "value" to userId),
            schema.encode("Threshold", "id" to 2, "enabled" to 1, "exponent" to 0, "value" to low),
            schema.encode("Threshold", "id" to 1, "enabled" to 1, "exponent" to 0, "value" to high),
        )
        return Message(schema.cmd("THRESHOLDS_SET"), fields)
    }

    /**
     * Profile fields are copied as they are, so weight is in grams and birth is the birthUtc
     * value.
     */
    fun trackerUser(schema: Schema, userId: Long, p: Profile): Message {
        val fields = schema.encode(
            "TrackerUser",
            "id" to userId,
            "weight" to p.weightG,
            "height" to p.heightCm,
            "gender" to p.gender,
            "birth" to p.birthUtc,
            "firstName" to p.firstName,
        )
        return Message(schema.cmd("TRACKER_USER_SET"), listOf(fields))
    }

    /**
     * Builds one ScreenList structure per pair. The first number becomes id and the second becomes
     * embeddedId. The timestamps are 0 and source is 1.
     */
    fun screenList(schema: Schema, userId: Long, screens: List<Pair<Int, Int>> = DEFAULT_SCREENS): List<Structure> =
        screens.map { (id, embedded) ->
            schema.encode(
                "ScreenList",
                "id" to id,
                "userid" to userId,
                "startTs" to 0,
                "endTs" to 0,
                "embeddedId" to embedded,
                "source" to 1,
            )
        }

    /**
     * Encodes the given feature tag ids after the group id; ids that are neither
     * in SAFE_FEATURE_TAGS nor in FEATURE_TAG_NAMES are refused.
     */
    fun featureTags(schema: Schema, group: Long, ids: List<Int>): List<Structure> {
        // An unknown id throws IllegalArgumentException, and the message lists only the offending
        // ids. For example, ids [3, 9, 42] fail and report [42]. An empty list passes.
        require(ids.all { it in SAFE_FEATURE_TAGS || it in FEATURE_TAG_NAMES }) {
            "refusing unknown feature tag ids: ${ids - SAFE_FEATURE_TAGS - FEATURE_TAG_NAMES.keys}"
        }
        // The group Id always comes first, followed by one structure per id in input order, with
        // duplicates kept.
        return listOf(schema.encode("Id", "value" to group)) +
            ids.map { schema.encode("FeatureTagsDeprecated", "id" to it, "startTime" to 0, "endTime" to 0) }
    }

    /** Ordered setup batch. */
    fun steps(schema: Schema, userId: Long, p: Profile, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): List<Message> = listOf(
        timeSet(schema, now, zone),
        trackerUser(schema, userId, p),
        stepGoal(schema, p.stepGoal),
        time12h(schema, p.time12h),
        userUnit(schema, UNIT_TYPE_DISTANCE, p.distanceUnit),
        fahrenheit(schema, p.fahrenheit),
        Message(
            schema.cmd("CLASSIFICATION_REGION_SET"),
            listOf(schema.encode("Int32", "val" to p.classificationRegion)),
        ),
        Message(
            schema.cmd("LOCAL_NOTIFICATIONS_CONFIG_SET"),
            listOf(schema.encode("LocalNotification", "id" to 4, "status" to 1)),
        ),
        hrThresholds(schema, userId, p.hrLow, p.hrHigh),
        sleepGoal(schema, p.sleepGoalS),
        glance(schema, p.glance),
        wearPosition(schema, p.wearPosition),
    )

    /**
     * Default (id, embeddedId) pairs for screenList, sent in this order.
     */
    val DEFAULT_SCREENS = listOf(
        0x84 to 0x06,
        0x82 to 0x04,
        0x7F to 0x01,
        0x80 to 0x02,
        0x14B to 0x14,
        0x160 to 0x16,
        0x8C to 0x0C,
        0x89 to 0x0B,
        0x8A to 0x09,
        0x8B to 0x0A,
        0x96 to 0x10,
        0xA1 to 0x12,
        0x97 to 0x11,
        0x81 to 0x03,
    )

    val DEVICE_FEATURE_TAGS = listOf(3, 5, 71, 88, 113)

    val ECG_FEATURE_TAGS = listOf(3, 4, 5, 27, 71, 88, 113)

    /**
     * The union of both lists with duplicates dropped, giving 7 ids: 3, 4, 5, 27, 71, 88 and 113.
     */
    val SAFE_FEATURE_TAGS: Set<Int> = (DEVICE_FEATURE_TAGS + ECG_FEATURE_TAGS).toSet()

    /**
     * The keys of this map are also accepted by featureTags. Several ids share one name, and 71,
     * 88 and 113 appear only in SAFE_FEATURE_TAGS.
     */
    val FEATURE_TAG_NAMES = mapOf(
        3 to "SpO2",
        5 to "SpO2",
        15 to "SpO2",
        4 to "ECG",
        27 to "ECG",
        9 to "Respiratory scan",
        10 to "Respiratory scan",
        11 to "Respiratory scan",
        13 to "Irregular rhythm notifications",
        17 to "Irregular rhythm notifications (on)",
        14 to "AFib alert",
    )
}
