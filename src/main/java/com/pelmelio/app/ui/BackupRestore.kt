/*
 * Restores a backup on the IO dispatcher, catching any throwable from Backup.restore so none
 * reaches the caller. A failure writes the exception's message into status, and success leaves
 * status untouched, so the caller must set or clear it.
 */
package com.pelmelio.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelmelio.app.core.Backup
import com.pelmelio.app.core.WatchManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Restore a backup off the main thread, setting status on failure. */
internal suspend fun backupRestore(
    context: Context,
    manager: WatchManager,
    uri: Uri,
    pass: CharArray,
    status: MutableState<String?>,
) {
    withContext(Dispatchers.IO) {
        runCatching { Backup.restore(context, manager, uri, pass) }.onFailure {
            status.value = it.message
        }
    }
}
