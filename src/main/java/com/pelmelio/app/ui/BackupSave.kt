/*
 * Creates a backup on the IO dispatcher and always returns text: a fixed success message, or
 * "Backup failed:" plus the exception's message.
 */
package com.pelmelio.app.ui

import android.content.Context
import android.net.Uri
import com.pelmelio.app.core.Backup
import com.pelmelio.app.core.WatchManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Create a backup off the main thread; returns the status string. */
internal suspend fun backupSave(context: Context, manager: WatchManager, uri: Uri, pass: CharArray): String =
    withContext(Dispatchers.IO) {
        // runCatching also catches CancellationException, so a cancelled save returns a failure
        // string.
        runCatching {
            Backup.create(context, manager, uri, pass)
            "Backup saved. Keep the file and passphrase safe."
        }.getOrElse { "Backup failed: ${it.message}" }
    }
