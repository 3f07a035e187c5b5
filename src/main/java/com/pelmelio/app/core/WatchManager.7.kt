package com.pelmelio.app.core

import android.app.Application
import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.FoundWatch
import com.pelmelio.app.ble.WatchException
import com.pelmelio.app.ble.WatchScanner
import com.pelmelio.app.data.Prefs
import com.pelmelio.wpp.Setup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the watch session, serializes every watch operation (one op at a time)
 * and exposes observable state to the UI.
 */
class WatchManager(app: Application) {

    private var session: WatchSession? = null

    private val scanner = WatchScanner(app)
    private val prefs = Prefs(app)

    private val state = MutableStateFlow(LinkState.IDLE)
    private val status = MutableStateFlow("")
    private val log = MutableStateFlow<List<String>>(emptyList())

    // One watch operation at a time.
    private val opLock = Mutex()

    // Used where the caller MUST know whether the watch accepted the command.
    private suspend fun <T> opThrowing(label: String, block: suspend (WatchSession) -> T): T = opLock.withLock {
        status.value = label
        try {
            // Checked inside the lock, so a disconnect that lands while another operation holds
            // the lock is seen before this block starts.
            val s = session?.takeIf { connected } ?: throw WatchException("not connected")
            state.value = LinkState.BUSY
            block(s)
        } catch (e: Exception) {
            log("!! $label: ${e.message ?: e.javaClass.simpleName}")
            // Rethrown after logging, so the caller learns the watch did not accept the command.
            throw e
        } finally {
            // Runs on success and failure alike, so BUSY never outlives the operation; the state
            // falls back to IDLE if the link dropped during the block.
            state.value = if (connected) LinkState.CONNECTED else LinkState.IDLE
            status.value = ""
        }
    }

    // ---------------- Setup ----------------

    /**
     * Pushes the user profile and then the screen list, feature tags and wear
     * position to the watch.
     */
    suspend fun runSetup() {
        // The profile goes first; with no stored profile it throws and no features are sent.
        op("configuring watch") { s ->
            sendProfile(s)
            sendFeatures(s)
            log("== watch configured")
        }
    }

    private suspend fun sendProfile(s: WatchSession) {
        val p = prefs.getProfile() ?: throw WatchException("no profile yet")
        for (step in Setup.steps(schema, userId(), p)) {
            // An ERROR reply is only logged and the next step is still sent, so one rejected
            // profile step does not stop the rest.
            val resp = s.send(step)
            if (resp.command == schema.cmd("ERROR")) {
                log("!! ${schema.commandNames[step.command]} rejected")
            }
        }
    }

    private suspend fun sendFeatures(s: WatchSession) {
        s.sendList("SCREEN_LIST_SET", Setup.screenList(schema, userId()))
        // The ECG tag set is used once the user has finished the ECG tutorial.
        val hasEcg = prefs.getTutorialsDone().contains("ecg")
        sendFeatureTags(s, hasEcg)
        // Falls back to wear position 2 when no profile is stored.
        s.send(Setup.wearPosition(schema, prefs.getProfile()?.wearPosition ?: 2))
    }

    /** Sends the feature tags for the device and the user; throws if the watch rejects them. */
    internal suspend fun sendFeatureTags(s: WatchSession, ecg: Boolean) {
        val tags = if (ecg) Setup.ECG_FEATURE_TAGS else Setup.DEVICE_FEATURE_TAGS
        // Group 0 is the device context, the other group is the user's.
        for (group in listOf(0L, userId())) {
            val resp = s.sendList("FEATURE_TAGS_SET_DEPRECATED_V2", Setup.featureTags(schema, group, tags))
            // Unlike profile steps, a rejected tag set stops here; if the device group fails, the
            // user group is never sent.
            if (resp.command == schema.cmd("ERROR")) throw WatchException("the watch rejected the feature tags (group $group)")
        }
        log("== feature tags ${tags.joinToString(",")} sent for device and user")
    }

    // ---------------- Scan ----------------

    fun scan(): Flow<FoundWatch> = scanner.scan()

}
