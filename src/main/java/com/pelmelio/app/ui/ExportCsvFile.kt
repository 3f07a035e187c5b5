package com.pelmelio.app.ui

import android.content.Context
import android.net.Uri
import com.pelmelio.app.core.Backup
import com.pelmelio.app.core.WatchManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Write the CSV export off the main thread; returns a status string. */
internal suspend fun exportCsvFile(context: Context, manager: WatchManager, uri: Uri): String =
    withContext(Dispatchers.IO) {
        // Exceptions, including from Backup.exportCsv, turn into an "Export failed" status string
        // instead of propagating to the caller.
        runCatching {
            Backup.exportCsv(context, manager, uri)
            "CSV export saved."
        }.getOrElse { "Export failed: ${it.message}" }
    }
