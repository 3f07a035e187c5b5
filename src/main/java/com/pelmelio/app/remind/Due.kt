package com.pelmelio.app.remind

import com.pelmelio.app.core.WatchManager

/**
 * A reminder that can come due; check, when set, reads current state from the watch.
 */
internal data class Due(
    val key: String,
    val title: String,
    val text: String,
    /** Optional check against the watch that returns the current state. */
    val check: ((WatchManager) -> String?)? = null,
)
