package com.pelmelio.app.core

import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.WatchConnection
import com.pelmelio.wpp.Message

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun WatchManager.disconnectBlock(p: WatchSession?, c: WatchConnection) {
    // Best-effort goodbye: a send failure or a watch that stalls past 500 ms is ignored so the
    // connection is always closed afterwards.
    p?.let { withTimeoutOrNull(500) { runCatching { it.post(Message(schema.cmd("DISCONNECT"))) } } }
    c.close()
}
