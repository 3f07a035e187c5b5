package com.pelmelio.app.ui

import androidx.compose.runtime.MutableState
import com.pelmelio.app.core.WatchManager

/** Health Connect section: run a manual Health Connect export. */
suspend fun healthConnectSyncRun(m: WatchManager, status: MutableState<String>) {
    // A negative count means failure; zero still reports a successful export.
    val n = m.exportHealthConnect(); status.value = if (n >= 0) "Exported $n records." else "Export failed (see Diagnostics)."
}
