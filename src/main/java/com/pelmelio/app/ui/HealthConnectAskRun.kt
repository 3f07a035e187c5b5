package com.pelmelio.app.ui

import androidx.compose.runtime.MutableState
import com.pelmelio.app.core.WatchManager

/** Health Connect ask: run an export and report the result. */
suspend fun healthConnectAskRun(m: WatchManager, status: MutableState<String>) {
    // Negative means failure; an export of zero records counts as success.
    val n = m.exportHealthConnect(); status.value = if (n >= 0) "Exported $n records." else "Export failed (see Diagnostics)."
}
