package com.pelmelio.app.core

import com.pelmelio.app.WatchSession

/**
 * Applies notification settings by syncing them to the watch session.
 */
internal suspend fun WatchManager.applyWatchNotify(p: WatchSession) { syncWatchNotifications(p) }
