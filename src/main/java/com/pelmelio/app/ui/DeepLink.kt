/*
 * Holds one app-wide flag in Compose state, so composables reading it recompose on change; it
 * starts false.
 */
package com.pelmelio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A simple cross-screen signal. */
object DeepLink {
    var startWalk by mutableStateOf(false)
}
