/*
 * Suspending wrapper that only forwards to the watch manager's runSetup.
 */
package com.pelmelio.app.ui

import com.pelmelio.app.core.WatchManager

suspend fun runWatchSetup(manager: WatchManager) { manager.runSetup() }
