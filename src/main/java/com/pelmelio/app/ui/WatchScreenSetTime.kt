package com.pelmelio.app.ui

import com.pelmelio.app.core.WatchManager

/** Watch screen: set the watch's clock. */
suspend fun watchScreenSetTime(m: WatchManager) { m.setTime() }
