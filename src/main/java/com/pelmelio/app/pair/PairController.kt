package com.pelmelio.app.pair

import android.bluetooth.BluetoothDevice
import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.BondFailed
import com.pelmelio.app.ble.PinBridge
import com.pelmelio.app.ble.WatchException
import com.pelmelio.app.core.WatchManager
import com.pelmelio.wpp.Setup
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Drives PairMachine: owns the pairing state, the scan, and the *sequence* of
 * watch calls that make up pairing
 * (scan → drop stale bond → open → check link → enrol → finish).
 */
class PairController(
    private val m: WatchManager,
    permissions: Boolean,
    bluetoothOn: Boolean
) {
    // Main.immediate: updates made on the main thread apply without an extra dispatch.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(
        PairMachine.initial(m.prefs.profile == null, permissions, bluetoothOn))
    val state: StateFlow<PairState> = _state

    // Hands the code typed in the UI to the pairing call that is waiting for it.
    // cancel() releases that wait with null.
    private val bridge = object : PinBridge {
        @Volatile var pending: CompletableDeferred<String?>? = null
        override fun requested(systemPrompt: Boolean) {
            // A fresh deferred for each request, so a code submitted for an earlier prompt cannot
            // answer this one.
            pending = CompletableDeferred()
            update { PairMachine.codeRequested(it, now, systemPrompt) }
        }
        // Returns null at once when no code has been requested yet.
        override suspend fun awaitCode(): String? = pending?.await()
        override fun needsSystemPrompt() {
            update { PairMachine.codeNeedsSystemPrompt(it) }
        }
        // Anything other than exactly six characters is ignored and the pairing call keeps
        // waiting.
        fun submit(code: String) { if (code.length == 6) pending?.complete(code) }
        // complete() on an already completed deferred has no effect, so a late cancel does not
        // replace a submitted code.
        fun cancel() { pending?.complete(null) }
    }

    // Watches found by the scan or seeded from existing bonds, keyed by address.
    private val devices = HashMap<String, BluetoothDevice>()
    /** Profile the watch is enrolled with; starts from the saved one, null if none. */
    var profile: Setup.Profile? = m.prefs.profile; private set
    /** Addresses seen advertising in the current scan. A selected watch that is
     *  not in here is looked for again before connecting. */
    private val advertising = HashSet<String>()

    private val now get() = System.currentTimeMillis()

    private var scanJob: Job? = null
    private var linkJob: Job? = null
    /** The watch being paired; set when connecting. */
    private var device: BluetoothDevice? = null
    /** Set by [startRepair]; makes scans list bonded watches too. */
    private var repairMode = false

    /** Only one setup run at a time: [runSetup] cancels the previous one. */
    private var setupJob: Job? = null

    init {
        // Tick twice a second. A code that expires while connecting releases the
        // pending code wait and is reported as expired.
        scope.launch {
            while (isActive) {
                delay(500)
                update { PairMachine.tick(it, now) }
                val s = _state.value
                // Only acts while a connect is in progress with no problem showing, so an expired
                // code is reported once and a problem already on screen is not overwritten.
                if (PairMachine.codeExpired(s) && s.connecting && s.problem == null) {
                    // Completes the pending code wait with null, so the pairing call waiting on
                    // awaitCode() stops waiting.
                    bridge.cancel()
                    update { PairMachine.problem(it, Problem.CODE_EXPIRED) }
                }
            }
        }
    }

    internal fun update(f: (PairState) -> PairState) = _state.update(f)

    // Falling edge of Bluetooth cancels the scan, the link and the code wait.
    // Rising edge restarts the scan when the chooser is showing.
    fun environment(permissions: Boolean, bluetoothOn: Boolean) {
        val was = _state.value.bluetoothOn
        update { PairMachine.environment(it, permissions, bluetoothOn) }
        // Acts only on the on-to-off change, compared with the state before this update, so
        // repeated "off" reports do not cancel again.
        if (!bluetoothOn && was) {
            scanJob?.cancel(); linkJob?.cancel(); bridge.cancel()
        }
        // The scan restarts only on the off-to-on change, and only while the chooser is idle, so a
        // connect in progress is not torn down by startScan's disconnect.
        if (bluetoothOn && !was && _state.value.step == PairStep.CHOOSE && !_state.value.connecting)
            startScan()
    }

    fun permissionDenied() = update { PairMachine.problem(it, Problem.PERMISSION_DENIED) }

    /** The one button, advanced. */
    fun next() {
        val s = _state.value
        when (s.step) {
            PairStep.CHOOSE -> connect()
            PairStep.CODE -> bridge.submit(s.code)
            else -> {
                update { PairMachine.next(it) }
                // Compares with the step before the update: the scan starts only when next()
                // arrives at the chooser, not when it was already there.
                if (_state.value.step == PairStep.CHOOSE && s.step != PairStep.CHOOSE) startScan()
            }
        }
    }

    fun back() {
        val s = _state.value
        if (s.step == PairStep.CODE || (s.step == PairStep.CHOOSE && s.connecting)) cancelLink()
        update { PairMachine.back(it) }
        // Leaving the chooser stops the scan; landing on it starts a fresh one, which also
        // disconnects.
        if (_state.value.step == PairStep.CHOOSE) startScan() else scanJob?.cancel()
    }

    // ---- Welcome ------------------------------------------------------------------

    fun setProfile(p: Setup.Profile?) {
        profile = p
        update { PairMachine.profileReady(it, p != null) }
    }

    // ---- Scan ---------------------------------------------------------------------

    fun startScan() {
        scanJob?.cancel()
        devices.clear()
        advertising.clear()
        // Drops any open link so the scan starts from a disconnected watch.
        m.disconnect()
        update { PairMachine.scanStarted(it, now) }
        // Bonded watches may not advertise, so when re-pairing they are listed
        // up front from the system's bonds.
        if (_state.value.rebond || repairMode)
            for (d in m.bondedWatches()) {
                devices[d.address] = d
                // Reading the name can throw when the permission is missing, so it falls back to
                // the default label.
                val name = runCatching { d.name }.getOrNull() ?: "Withings watch"
                update { PairMachine.candidate(it,
                    Candidate(d.address, name, -65, CandidateStatus.READY, now)) }
            }
        scanJob = scope.launch {
            try {
                m.scan().collect { w ->
                    val id = w.device.address
                    devices[id] = w.device
                    advertising.add(id)
                    val name = w.name ?: "Withings watch"
                    val status = when {
                        // Compared with false on purpose: a null flag means unknown and falls
                        // through to the name check.
                        w.looksFactoryReset == false ->
                            CandidateStatus.MAYBE_PAIRED  // advertises that it is not freshly reset
                        w.name != null && !name.startsWith("ScanWatch", ignoreCase = true) ->
                            CandidateStatus.UNTESTED  // not a model we know
                        else -> CandidateStatus.READY
                    }
                    update { PairMachine.candidate(it,
                        Candidate(id, name, w.rssi, status, now)) }
                }
            } catch (e: Throwable) {
                // Cancelling the scan is normal (new scan, connect, Bluetooth off) and is not
                // shown as a problem; any other failure is reported as BLUETOOTH_OFF.
                if (e !is CancellationException)
                    update { PairMachine.problem(it, Problem.BLUETOOTH_OFF, e.message) }
            }
        }
    }

    fun select(id: String) = update { PairMachine.select(it, id) }

    /** Re-pair entry: back to the chooser, with bonded watches listed in the scan. */
    fun startRepair() {
        repairMode = true
        update { it.copy(step = PairStep.CHOOSE, needsProfile = false, rebond = true) }
        startScan()
    }

    // ---- Code entry ---------------------------------------------------------------

    /** The field hands over the whole string on every change; PairMachine decides
     *  whether it is complete enough to submit. */
    fun typeCode(raw: String) {
        // The state is replaced whole, not via update(), so the submit flag matches this exact
        // state.
        val (s, submit) = PairMachine.typeCode(_state.value, raw)
        _state.value = s
        if (submit) bridge.submit(s.code)
    }

    private fun cancelLink() {
        bridge.cancel()
        linkJob?.cancel()
        m.disconnect()
    }

    // ---- Connect → setup → sync ---------------------------------------------------

    private fun connect() {
        val id = _state.value.selected ?: return
        // The selection must still be in the scan's map; otherwise the button does nothing.
        var d = devices[id] ?: return

        scanJob?.cancel()
        // Moves the machine on before the link job starts, so the UI shows progress while bonds
        // are dropped or the scan repeats.
        update { PairMachine.next(it) }
        linkJob = scope.launch {
            try {
                // An existing bond is removed before connecting; if that fails the
                // user has to unpair the watch by hand.
                if (d.bondState == BluetoothDevice.BOND_BONDED) {
                    if (!m.pairDropBond(d)) {
                        update { PairMachine.problem(it, Problem.MANUAL_UNPAIR) }
                        return@launch
                    }
                }

                // Not seen advertising: scan again and connect to it once it turns up.
                if (id !in advertising) {
                    m.disconnect()
                    // Waits at most 25 seconds for the selected watch to show up in the scan; on
                    // timeout the user sees NOT_FOUND.
                    val live = withTimeoutOrNull(25_000) { m.scan().first { it.device.address == id } }
                    if (live == null) { update { PairMachine.problem(it, Problem.NOT_FOUND) }; return@launch }
                    // From here on the freshly scanned device object replaces the listed one.
                    d = live.device
                    devices[d.address] = d
                }
                device = d
                onProbe(m.pairOpen(d, bridge))
            } catch (e: BondFailed) {
                update { PairMachine.bondFailed(it, now) }
            } catch (e: TimeoutCancellationException) {
                // A timeout while opening the link is reported as out of range.
                update { PairMachine.problem(it, Problem.OUT_OF_RANGE) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                update { PairMachine.problem(it, Problem.DISCONNECTED, e.message) }
            }
        }
    }

    /** An authenticated watch already accepts our key, so keys and verify are done.
     *  Otherwise only a just-reset watch (factory state 1) may be set up. */
    private fun onProbe(p: WatchSession.ProbeResult) {
        if (p.authenticated) {
            // The key is accepted, so the flag asking for a re-pair is cleared.
            m.needsRepair.value = false

            update { PairMachine.bonded(it) }
            update {
                PairMachine.item(PairMachine.item(it, SetupItem.KEYS, ItemState.DONE),
                    SetupItem.VERIFY, ItemState.DONE)
            }
            runSetup()
            return
        }

        when (p.factoryState) {
            // 1 is the only factory state that proceeds to setup.
            1L -> { update { PairMachine.bonded(it) }; runSetup() }
            // Any other factory state: the watch has not been reset, so drop the
            // link and go back to the chooser.
            else -> {
                m.disconnect()
                update {
                    PairMachine.problem(it.copy(step = PairStep.CHOOSE),
                        Problem.NOT_RESET)
                }
            }
        }
    }

    /**
     * Runs every unfinished setup item in order, starting where
     * [PairMachine.resumeFrom] says to resume.
     */
    private fun runSetup() {
        // A new run replaces the old one, so two runs never step through items at once.
        setupJob?.cancel()
        setupJob = scope.launch {
            update { PairMachine.clearProblem(it) }
            while (true) {
                // Null means nothing is left to run; the loop ends with setup complete.
                val item = PairMachine.resumeFrom(_state.value) ?: return@launch
                update { PairMachine.item(it, item, ItemState.RUNNING) }
                val passed = try {
                    runItem(item)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    update { PairMachine.setupFailed(it, item, e.message) }
                    return@launch
                }
                // runItem has already set a problem or started a re-pair, so the item stays
                // RUNNING and is not marked done.
                if (!passed) return@launch
                update { PairMachine.item(it, item, ItemState.DONE) }
            }
        }
    }

    /** Runs one setup item. false stops the setup run: the user has to unpair by
     *  hand, or a re-pair has been started that resumes setup itself. */
    private suspend fun runItem(item: SetupItem): Boolean {
        // Every item needs the watch, so a missing device fails the item even where the branch
        // never uses it.
        val d = device ?: throw WatchException("no watch selected")
        return when (item) {
            SetupItem.KEYS -> {
                // A reset watch now holds our key, so the flag asking for a re-pair is cleared.
                m.pairEnrol(profile ?: throw WatchException("profile missing")); m.needsRepair.value = false; true
            }
            SetupItem.FINISH -> { m.pairFinish(); true }
            SetupItem.VERIFY -> {
                if (!m.pairCheckLink(d)) {
                    // The link does not accept our key: remove the bond and pair again.
                    if (!m.pairDropBond(d)) {
                        update { PairMachine.problem(it, Problem.MANUAL_UNPAIR) }
                        return false
                    }
                    update { PairMachine.rebondRequired(it) }
                    // Give the stack time after removing the bond.
                    delay(2000)
                    rebond(d)
                    // rebond() runs in its own job and calls runSetup itself once the watch
                    // accepts the key, which cancels this run.
                    return false
                }
                m.pairFinish(); true
            }
            SetupItem.PROFILE -> { m.pairProfile(); true }
            SetupItem.FEATURES -> { m.pairFeatures(); true }
            SetupItem.TIME -> { m.pairTime(); true }
            SetupItem.SYNC -> { m.syncNow(); true }
        }
    }

    /** Pairs with the watch again and, once it accepts our key, resumes setup. */
    private fun rebond(d: BluetoothDevice) {
        linkJob = scope.launch {
            try {
                if (!m.pairRebond(d, bridge)) {
                    throw WatchException("the watch did not accept our key after re-pairing")
                }
                // Only after the key is accepted: clears the re-pair flag and marks VERIFY done,
                // so setup resumes after it.
                m.pairFinish(); m.needsRepair.value = false
                update { PairMachine.bonded(it) }
                update { PairMachine.item(it, SetupItem.VERIFY, ItemState.DONE) }
                runSetup()
            } catch (e: BondFailed) {
                update { PairMachine.bondFailed(it, now) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                update { PairMachine.problem(it, Problem.DISCONNECTED, e.message) }
            }
        }
    }

    // ---- Problems -----------------------------------------------------------------

    /** Re-enter at the step that failed. */
    fun retry() {
        val s = _state.value
        when (s.problem) {
            null, Problem.BLUETOOTH_OFF, Problem.PERMISSION_DENIED ->
                update { PairMachine.clearProblem(it) }
            Problem.WRONG_CODE, Problem.CODE_EXPIRED,
            Problem.OUT_OF_RANGE, Problem.DISCONNECTED -> {
                cancelLink()
                when {
                    // Fresh connect attempt: back to the chooser, then connect to the
                    // still-known selection or scan again.
                    !s.rebond && s.step != PairStep.SETUP -> {
                        update { PairMachine.clearProblem(it).copy(
                            step = PairStep.CHOOSE, connecting = false, code = "",
                            codeDeadlineMs = null) }
                        val selected = _state.value.selected
                        // Connects directly only while the selected device is still known from the
                        // scan; otherwise scans first.
                        if (selected != null && selected in devices) connect() else startScan()
                    }
                    // Setup in progress: run it again. Otherwise pair again.
                    else -> {
                        // Without a device, there is no watch to re-pair with and retry does
                        // nothing.
                        val d = device ?: return
                        // A setup failure with no re-pair pending repeats setup on the existing
                        // link instead of bonding again.
                        if (s.step == PairStep.SETUP && !s.rebond) { runSetup(); return }
                        update {
                            PairMachine.clearProblem(it).copy(connecting = true) }
                        rebond(d)
                    }
                }
            }
            // Back to the chooser with a fresh scan.
            Problem.NOT_FOUND, Problem.NOT_RESET, Problem.OTHER_PHONE -> {
                update { PairMachine.clearProblem(it).copy(
                    step = PairStep.CHOOSE, connecting = false) }
                startScan()
            }
            Problem.SETUP_FAILED -> runSetup()
            // The user has removed the bond by hand: pair again with the same watch.
            Problem.MANUAL_UNPAIR -> {
                // The bond was removed by the user, so only the re-pair step remains.
                val d = device ?: return
                update { PairMachine.rebondRequired(it) }
                rebond(d)
            }
        }
    }

    /** Releases any pending code wait and cancels everything this controller runs. */
    fun close() { bridge.cancel(); scope.cancel() }
}
