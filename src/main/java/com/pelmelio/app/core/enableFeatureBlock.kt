package com.pelmelio.app.core

import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.WatchException
import com.pelmelio.wpp.Setup

internal suspend fun WatchManager.enableFeatureBlock(p: WatchSession, name: String) {
        // spo2 only enables ecg tags when the ecg tutorial was completed; no wear position is
        // sent.
        if (name == "spo2") { sendFeatureTags(p, prefs.tutorialsDone.contains("ecg")); return }
        if (name != "ecg") throw WatchException("$name is not verified yet")
        sendFeatureTags(p, true)
        // Falls back to wear position 2 when no profile exists.
        p.send(Setup.wearPosition(schema, prefs.profile?.wearPosition ?: 2))
    }
