package com.pelmelio.app.ui

import androidx.compose.runtime.MutableState
import com.pelmelio.app.core.WatchManager
import com.pelmelio.wpp.Setup

/**
 * The enrolment wizard: enrol the watch and run its setup, then clear the running flag.
 */
suspend fun enrolWizardRun(m: WatchManager, p: Setup.Profile, running: MutableState<Boolean>) {
    m.enrolAndSetup(p)
    // This is reached only if enrolAndSetup returns; if it throws, the flag stays set.
    running.value = false
}
