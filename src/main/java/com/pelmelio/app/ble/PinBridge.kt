package com.pelmelio.app.ble

/**
 * Connects the pairing flow with the UI that supplies the pairing code.
 */
interface PinBridge {
    /** Suspends until a pairing code is available */
    suspend fun awaitCode(): String?

    /** Called when the system pairing prompt is needed */
    fun needsSystemPrompt()

    /** A bond attempt just started; [systemPrompt] tells whether the system prompt is expected */
    fun requested(systemPrompt: Boolean)
}
