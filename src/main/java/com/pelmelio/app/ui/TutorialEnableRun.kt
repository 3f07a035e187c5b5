package com.pelmelio.app.ui

import androidx.compose.runtime.MutableState
import com.pelmelio.app.core.WatchManager

/** Tutorial: send the enable command and mark it done once the watch confirms. */
suspend fun tutorialEnableRun(t: Tutorial, m: WatchManager, f: String, msg: MutableState<String>, done: MutableState<Set<String>>) {
    msg.value = "Turning on ${t.title} on the watch…"
    // A null result means the watch confirmed; otherwise it holds the error text.
    val err = m.enableFeatureChecked(f)
    // Prefs are updated first, then the UI set is read back from them, so both agree.
    if (err == null) { m.prefs.tutorialsDone = m.prefs.tutorialsDone + t.id; done.value = m.prefs.tutorialsDone; msg.value = "Done: the watch confirmed it. Try it from the watch menu." }
    else msg.value = "Not turned on: $err"
}
