package com.pelmelio.app.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.service.KeepAliveService

class PairingDisposable(
    private val m: WatchManager,
    private val ctx: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // Clears the pairing flag before apply, so the keep-alive decision is made after pairing
        // has ended.
        m.pairingActive = false
        // Pairing is over; start or stop the keep-alive service to match the
        // Stay-connected preference.
        KeepAliveService.apply(ctx)
    }
}
