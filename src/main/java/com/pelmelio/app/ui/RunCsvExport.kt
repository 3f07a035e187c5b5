package com.pelmelio.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelmelio.app.core.WatchManager

/** Export CSV off the main thread, reporting progress and the final outcome. */
internal suspend fun runCsvExport(
    status: MutableState<String?>,
    context: Context,
    manager: WatchManager,
    uri: Uri,
) {
    // The progress text is replaced only once the export returns, success or failure, since
    // exportCsvFile never throws.
    status.value = "Exporting…"
    status.value = exportCsvFile(context, manager, uri)
}
