/*
 * Turns integer sleep levels into Stage values, using a table built lazily on first use from the
 * classpath resource values.json, with the built-in DEFAULT table as a fallback. Callers go
 * through stage, whose first call triggers the load; levels not in the table give UNKNOWN.
 */
package com.pelmelio.sleep

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object SleepLevels {

    val DEFAULT: Map<Int, Stage> = mapOf(
        0 to Stage.AWAKE,
        1 to Stage.LIGHT,
        2 to Stage.DEEP,
        3 to Stage.REM,
        4 to Stage.MANUAL,
        5 to Stage.UNCERTAIN,
    )

    /**
     * A missing resource, a parse error, no matching key or no usable entries all give DEFAULT.
     */
    val map: Map<Int, Stage> by lazy {
        val text = SleepLevels::class.java.classLoader
            ?.getResourceAsStream("values.json")
            ?.bufferedReader()
            ?.use { it.readText() }
            ?: return@lazy DEFAULT

        runCatching {
            val root = Json.parseToJsonElement(text).jsonObject
            // The first of these keys that is present wins, in this order.
            val sleep = root["sleep_stage"]
                ?: root["WamVasistasSleep.level"]
                ?: root["sleep_level"]
                ?: error("no sleep level definition")

            sleep.jsonObject.mapNotNull { (k, v) ->
                val stage = when (v.jsonPrimitive.content.lowercase()) {
                    "wake", "awake" -> Stage.AWAKE
                    "light" -> Stage.LIGHT
                    "deep" -> Stage.DEEP
                    "rem" -> Stage.REM
                    "manual" -> Stage.MANUAL
                    "uncertain" -> Stage.UNCERTAIN
                    else -> null
                }
                // An entry is dropped if its key is not an integer or its name is not a known
                // stage, so "7":"nap" vanishes.
                k.toIntOrNull()?.let { level -> stage?.let { level to it } }
            }.toMap().ifEmpty { DEFAULT }
        }.getOrDefault(DEFAULT)
    }

    fun stage(level: Int): Stage = map[level] ?: Stage.UNKNOWN
}
