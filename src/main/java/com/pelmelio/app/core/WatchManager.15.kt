package com.pelmelio.app.core

import android.content.Context
import com.pelmelio.app.WatchSession
import com.pelmelio.control.Command
import com.pelmelio.control.CommandMessages
import com.pelmelio.control.CommandResult
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow

class WatchManager private constructor(private val context: Context) {
    private val account = Account(context)

    private val log = MutableStateFlow<List<String>>(emptyList())

    private var session: WatchSession? = null

    /** Fetches pending commands from the server, runs each and posts its sealed result. */
    suspend fun processCommands() {
        // Without a client there is nothing to fetch, so the call does nothing.
        val client = account.client() ?: return
        for ((jobId, ciphertext) in client.fetch()) {
            // A command that cannot be opened is logged and skipped, and no result is posted for
            // its job.
            val opened = runCatching { account.openCommand(jobId, ciphertext) }.getOrElse {
                log("!! command $jobId: ${it.message}"); continue
            }
            val (env, sender) = opened
            // Expiry is compared in whole epoch seconds. Expired commands are never run, but their
            // EXPIRED result is still sealed and posted.
            val result = if (env.expires < Instant.now().epochSecond) {
                CommandResult.EXPIRED
            } else {
                runCommand(env.command)
            }
            log("== command ${env.command::class.java.simpleName}: ${result.status} ${result.detail}")
            // A failure to seal or post only logs, so the remaining commands are still processed.
            runCatching {
                val sealed = account.sealResult(jobId, result, sender)
                client.postResult(jobId, sealed)
            }.onFailure { log("!! result $jobId: ${it.message}") }
        }
    }

    private suspend fun runCommand(c: Command): CommandResult = when (c) {
        is Command.SyncNow -> { sync(); CommandResult.ok() }

        is Command.FindWatch -> op("find watch") { w ->
            w.send(CommandMessages.findWatch(getSchema(), c.seconds))
        }?.let { CommandResult.ok() } ?: CommandResult.error("watch not reachable")

        is Command.Setting -> {
            // Only the exact text "true" or "false" becomes a Boolean. Anything else is parsed as
            // an Int, and non-numeric text throws NumberFormatException.
            val value: Any = c.value.content.toBooleanStrictOrNull()
                ?: c.value.content.toInt()
            if (applySetting(c.key, value)) CommandResult.ok()
            else CommandResult.error("could not apply ${c.key}")
        }

        // Only enabling is supported; disabling is reported as unsupported.
        is Command.Feature -> when {
            // Disabling is checked first, so enableFeature is only called for enable requests.
            !c.enabled -> CommandResult.unsupported("disabling features is not supported yet")
            enableFeature(c.name) -> CommandResult.ok()
            else -> CommandResult.unsupported("${c.name} not verified yet")
        }

        is Command.WatchMessage ->
            CommandResult.unsupported("messages to the watch are not implemented yet")

        // Commands this version doesn't know are reported as unsupported.
        is Command.Unknown -> CommandResult.unsupported("unknown command ${c.type}")
    }

    companion object {
        @Volatile private var instance: WatchManager? = null
        fun get(context: Context): WatchManager =
            instance ?: synchronized(this) {
                // Second check under the lock keeps one instance when threads race. Holding
                // applicationContext avoids retaining a caller's Activity.
                instance ?: WatchManager(context.applicationContext).also { instance = it }
            }

        val SDK: Int

        // Lower-case name prefixes that mark a Withings device.
        private val WITHINGS_NAMES: List<String>

        /**
         * The name is lower-cased before matching, and a null name never matches.
         */
        fun isWithingsName(name: String?): Boolean =
            name != null && WITHINGS_NAMES.any { name.lowercase().startsWith(it) }

        val OFFICIAL_STATE: List<Pair<String, String>>
    }
}
