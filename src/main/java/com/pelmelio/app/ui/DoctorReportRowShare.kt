/*
 * Builds the doctor report PDF on the Default dispatcher, then shares it through a chooser whose
 * intent grants the receiving app read access to the file's content URI.
 */
package com.pelmelio.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.pelmelio.app.core.WatchManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Share row: build the PDF on a background thread and share it. */
suspend fun doctorReportRowShare(ctx: Context, m: WatchManager, days: Int, busy: MutableState<Boolean>) {
    val pdf: File? = withContext(Dispatchers.Default) { doctorReportBuild(ctx, m, days) }
    // Cleared whether or not a PDF came back; a null result just skips sharing.
    busy.value = false
    pdf?.let {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", it)
        ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share report"))
    }
}
