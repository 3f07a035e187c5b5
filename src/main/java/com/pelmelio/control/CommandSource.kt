package com.pelmelio.control

import org.json.JSONException

/** Transport for remote commands: fetches pending ones and posts their results. */
interface CommandSource {
    /**
     * Each pair holds a command id and its raw payload bytes.
     */
    suspend fun fetch(): List<Pair<String, ByteArray>>

    @Throws(JSONException::class)
    suspend fun postResult(commandId: String, box: ByteArray)
}
