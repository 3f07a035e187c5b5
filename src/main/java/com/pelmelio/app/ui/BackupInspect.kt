package com.pelmelio.app.ui

import android.content.Context
import android.net.Uri
import com.pelmelio.app.core.Backup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read a backup's info off the main thread. */
internal suspend fun backupInspect(context: Context, uri: Uri, pass: CharArray): Result<Backup.Info> =
    withContext(Dispatchers.IO) { runCatching { Backup.inspect(context, uri, pass) } }
