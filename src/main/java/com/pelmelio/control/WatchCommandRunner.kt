package com.pelmelio.control

/** Executes a command locally and reports its result. */
interface WatchCommandRunner {
    /**
     * Should return a result rather than throw, so every command gets an acknowledgement.
     */
    suspend fun run(command: Command): CommandResult
}
