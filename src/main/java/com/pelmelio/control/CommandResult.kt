package com.pelmelio.control

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Outcome of running a remote command, serialized by [toJson] as a
 * versioned JSON acknowledgement for the command with the given id.
 **/
data class CommandResult(val status: String, val detail: String = "") {

    /**
     * The "v" field is fixed at 1; change it together with any change to the keys below, since
     * receivers may rely on it.
     */
    fun toJson(commandId: String, at: Long): String =
        buildJsonObject {
            put("v", 1)
            put("id", commandId)
            put("status", status)
            put("detail", detail)
            put("at", at)
        }.toString()

    companion object {
        // A shared instance is fine because data classes are immutable and compare by value.
        val EXPIRED = CommandResult("expired")

        fun ok(detail: String = "") = CommandResult("ok", detail)
        fun error(detail: String) = CommandResult("error", detail)
        fun unsupported(detail: String) = CommandResult("unsupported", detail)
    }
}
