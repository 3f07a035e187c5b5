/*
 * Reads a key of a JSON object as an Int, null when missing or not an integer.
 */
package com.pelmelio.sleep

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

private fun JsonObject.int(k: String): Int? = this[k]?.jsonPrimitive?.intOrNull
