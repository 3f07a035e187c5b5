package com.pelmelio.app.core

/**
 * A user-facing operation failure.
 */
data class OpError(
    val title: String,
    val action: String,
    val atMs: Long = System.currentTimeMillis(),
)
