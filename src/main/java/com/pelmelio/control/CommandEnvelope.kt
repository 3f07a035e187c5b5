package com.pelmelio.control

/** A parsed command with its id, timestamps and sender. */
data class CommandEnvelope(
    val id: String,
    val created: Long,
    val expires: Long,
    val from: String,
    val command: Command,
)
