/*
 * Applies a units choice on the watch, then refreshes the profile state or shows a failure toast.
 */
package com.pelmelio.app.ui

import androidx.compose.runtime.MutableState
import com.pelmelio.app.core.WatchManager
import com.pelmelio.wpp.Setup

suspend fun applyUnitsChoice(manager: WatchManager, i: Int, units: MutableState<Setup.Profile>, toast: MutableState<String?>) {
    // Only index 1 means US units; every other index sends false.
    if (manager.setUnitsUs(i == 1)) setWatchProfile(units, manager.prefs.profile)
    else setWatchToast(toast, "Couldn't reach the watch.")
}
