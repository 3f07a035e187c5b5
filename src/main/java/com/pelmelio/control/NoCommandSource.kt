/*
 * A command source that never returns any commands and ignores every posted result.
 */
package com.pelmelio.control

object NoCommandSource : CommandSource {
    override suspend fun fetch(): List<Pair<String, ByteArray>> = emptyList()
    override suspend fun postResult(commandId: String, box: ByteArray) {}
}
