/*
 * Either creates a backup or inspects one, reporting through shared state. Status shows progress
 * and then the outcome, and a successful inspection fills confirm with the info and passphrase for
 * a later restore step. The IO work happens in backupSave and backupInspect.
 */
package com.pelmelio.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelmelio.app.core.Backup
import com.pelmelio.app.core.WatchManager

/** Run a backup action off the main thread, updating status + confirmation state. */
internal suspend fun backupRun(
    creating: Boolean,
    status: MutableState<String?>,
    context: Context,
    manager: WatchManager,
    uri: Uri,
    pass: CharArray,
    confirm: MutableState<Pair<Backup.Info, CharArray>?>,
) {
    if (creating) {
        status.value = "Creating backup…"
        status.value = backupSave(context, manager, uri, pass)
    } else {
        status.value = "Checking backup…"
        backupInspect(context, uri, pass).onSuccess {
            // Holds the same pass array reference, not a copy.
            confirm.value = it to pass
            status.value = null
        }.onFailure { status.value = it.message }
    }
}
