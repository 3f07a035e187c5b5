package com.pelmelio.app.core

/** Sync state shown in the UI. */
sealed interface SyncUi {
    /**
     * No sync has run yet, or the last result has been cleared.
     */
    data object Idle : SyncUi
    /**
     * A sync is in progress; no result text exists yet.
     */
    data object Running : SyncUi
    /** text is a user-facing sentence; atMs is when the result was produced. */
    data class Result(
        val text: String,
        val error: Boolean,
        val atMs: Long = System.currentTimeMillis(),
    ) : SyncUi
}
