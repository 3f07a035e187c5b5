package com.pelmelio.app.ui

import android.content.Context
import com.pelmelio.app.core.Report
import com.pelmelio.app.core.WatchManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Build the report file off the main thread; null on failure. */
internal suspend fun doctorReportBuild(context: Context, manager: WatchManager, days: Int): File? =
    withContext(Dispatchers.IO) {
        // Any exception is swallowed and returns null, so callers cannot tell why the report
        // failed.
        runCatching { Report.build(context, manager, days) }.getOrNull()
    }
