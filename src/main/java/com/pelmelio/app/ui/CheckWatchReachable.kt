/*
 * Looks for the watch and shows a toast only when findWatch returns null; success stays silent.
 */
package com.pelmelio.app.ui

import androidx.compose.runtime.MutableState
import com.pelmelio.app.core.WatchManager

suspend fun checkWatchReachable(manager: WatchManager, toast: MutableState<String?>) {
    if (manager.findWatch() == null) setWatchToast(toast, "Couldn't reach the watch.")
}
