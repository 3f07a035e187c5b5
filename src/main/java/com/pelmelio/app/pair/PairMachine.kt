/*
 * Holds the state transitions for a multi-step watch pairing flow. Every function takes a
 * PairState and either derives a value from it or returns a changed copy. The caller feeds in
 * events: permission and Bluetooth changes, scan sightings, typed digits, bond results and setup
 * item progress. It then reads queries such as canAdvance and codeSecondsLeft to drive the screen.
 * No clock is read here, so nowMs moves only when tick, scanStarted, candidate, codeRequested or
 * bondFailed receives a time, and timeouts depend on the caller ticking.
 */
package com.pelmelio.app.pair

object PairMachine {

    const val CODE_SECONDS = 30
    const val EMPTY_TIPS_MS = 15_000L

    /**
     * profileValid starts as the inverse of needsProfile, so the PROFILE check in canAdvance only
     * matters when that step is actually shown.
     */
    fun initial(needsProfile: Boolean, permissions: Boolean, bluetoothOn: Boolean) =
        PairState(
            needsProfile = needsProfile,
            profileValid = !needsProfile,
            permissions = permissions,
            bluetoothOn = bluetoothOn,
        )

    /**
     * Keeps enum declaration order and drops PROFILE when it is not needed, so positions used by
     * index, next and back shift by one in that case.
     */
    fun steps(s: PairState): List<PairStep> =
        PairStep.entries.filter { it != PairStep.PROFILE || s.needsProfile }

    /**
     * Gives -1 when the current step is not in the list, for example PROFILE while needsProfile is
     * false.
     */
    fun index(s: PairState): Int = steps(s).indexOf(s.step)

    fun selectedCandidate(s: PairState): Candidate? =
        s.candidates.firstOrNull { it.id == s.selected }

    fun codeSecondsLeft(s: PairState): Int =
        s.codeDeadlineMs?.let { ((it - s.nowMs + 999) / 1000).toInt().coerceIn(0, CODE_SECONDS) }
            ?: CODE_SECONDS

    fun codeExpired(s: PairState): Boolean =
        s.step == PairStep.CODE && s.codeDeadlineMs != null && s.nowMs > s.codeDeadlineMs

    fun showEmptyTips(s: PairState): Boolean =
        s.step == PairStep.CHOOSE &&
            s.candidates.all { it.status == CandidateStatus.UNSUPPORTED } &&
            s.nowMs - s.scanStartedMs >= EMPTY_TIPS_MS

    /**
     * Also true while items is empty, which is the case before a first bond fills it.
     */
    fun setupComplete(s: PairState): Boolean = s.items.values.all { it == ItemState.DONE }

    fun failedItem(s: PairState): SetupItem? =
        s.items.entries.firstOrNull { it.value == ItemState.FAILED }?.key

    fun canAdvance(s: PairState): Boolean = when (s.step) {
        PairStep.INTRO -> s.permissions && s.bluetoothOn
        PairStep.MODE -> true
        PairStep.PROFILE -> s.profileValid
        PairStep.CHOOSE ->
            !s.connecting &&
                s.bluetoothOn &&
                selectedCandidate(s)?.let { it.status != CandidateStatus.UNSUPPORTED } == true
        PairStep.CODE -> s.code.length == 6 && !codeExpired(s) && s.problem == null
        PairStep.SETUP -> setupComplete(s)
        PairStep.DONE -> true
    }

    fun next(s: PairState): PairState {
        if (!canAdvance(s)) return s
        val order = steps(s)
        val i = order.indexOf(s.step)
        return when (s.step) {
            // CHOOSE does not change the step; it only starts connecting, and codeRequested or
            // bonded moves the flow on. CODE and DONE are likewise left to events.
            PairStep.CHOOSE -> s.copy(connecting = true, problem = null, detail = null)
            PairStep.CODE, PairStep.DONE -> s
            else -> s.copy(
                step = order.getOrElse(i + 1) { s.step },
                problem = null,
                detail = null,
            )
        }
    }

    fun back(s: PairState): PairState {
        // Back is refused while any setup item is RUNNING.
        if (s.step == PairStep.SETUP && s.items.values.any { it == ItemState.RUNNING }) return s
        if (s.step == PairStep.DONE) return s
        if (s.step == PairStep.CODE || s.step == PairStep.SETUP) {
            // Going back from CODE, or from SETUP past it, always lands on CHOOSE and discards
            // the typed code and deadline.
            return s.copy(
                step = PairStep.CHOOSE,
                connecting = false,
                code = "",
                codeDeadlineMs = null,
                problem = null,
                detail = null,
            )
        }
        val order = steps(s)
        val i = order.indexOf(s.step)
        // i is 0 for the first step and -1 for an unlisted step; both leave the state unchanged.
        return if (i > 0) {
            s.copy(step = order[i - 1], connecting = false, problem = null, detail = null)
        } else {
            s
        }
    }

    fun environment(s: PairState, permissions: Boolean, bluetoothOn: Boolean): PairState {
        var n = s.copy(permissions = permissions, bluetoothOn = bluetoothOn)
        // Tests the old step. BLUETOOTH_OFF is raised only on steps that use the radio, and
        // problem() also clears connecting there.
        if (!bluetoothOn && s.step in setOf(PairStep.CHOOSE, PairStep.CODE, PairStep.SETUP)) {
            n = problem(n, Problem.BLUETOOTH_OFF)
        }
        // Only a BLUETOOTH_OFF problem is cleared; any other problem stays.
        if (bluetoothOn && s.problem == Problem.BLUETOOTH_OFF) {
            n = n.copy(problem = null, detail = null)
        }
        return n
    }

    fun profileReady(s: PairState, valid: Boolean): PairState = s.copy(profileValid = valid)

    fun scanStarted(s: PairState, now: Long): PairState =
        s.copy(candidates = emptyList(), selected = null, scanStartedMs = now, nowMs = now)

    fun tick(s: PairState, now: Long): PairState = s.copy(nowMs = now)

    fun candidate(s: PairState, c: Candidate): PairState {
        val candidates =
            (s.candidates.filter { it.id != c.id } + c).sortedByDescending { it.rssi }
        // Auto-selects only when nothing is selected yet and exactly one watch is ready.
        val selected =
            s.selected ?: candidates.filter { it.status == CandidateStatus.READY }
                .singleOrNull()?.id
        // maxOf stops nowMs from going backwards when a sighting carries an older timestamp.
        return s.copy(candidates = candidates, selected = selected, nowMs = maxOf(s.nowMs, c.seenMs))
    }

    fun select(s: PairState, id: String): PairState {
        val c = s.candidates.firstOrNull { it.id == id } ?: return s
        // Unknown ids and UNSUPPORTED watches are ignored, keeping the previous selection.
        if (c.status == CandidateStatus.UNSUPPORTED) return s
        return s.copy(selected = id)
    }

    // Keeps at most 6 digits; the second value is true when 6 new digits are complete and need sending.
    fun typeCode(s: PairState, raw: String): Pair<PairState, Boolean> {
        val digits = raw.filter { it.isDigit() }.take(6)
        val n = s.copy(
            code = digits,
            problem = if (s.problem == Problem.WRONG_CODE) null else s.problem,
        )
        // digits != s.code stops the same six digits from being reported again on each edit.
        // Expiry is judged with the unchanged nowMs.
        return n to (digits.length == 6 && digits != s.code && !codeExpired(n))
    }

    // systemPrompt here is only the forecast at the start; it may be corrected while the code is awaited.
    fun codeRequested(s: PairState, now: Long, systemPrompt: Boolean) = s.copy(
        step = PairStep.CODE,
        nowMs = now,
        connecting = true,
        code = "",
        codeDeadlineMs = now + CODE_SECONDS * 1000L,
        systemPrompt = systemPrompt,
        problem = null,
        detail = null,
    )

    // Called when the system dialog actually appears.
    fun codeNeedsSystemPrompt(s: PairState): PairState = s.copy(systemPrompt = true)

    fun bonded(s: PairState): PairState =
        if (s.rebond) {
            s.copy(
                step = PairStep.SETUP,
                connecting = false,
                codeDeadlineMs = null,
                rebond = false,
                problem = null,
                detail = null,
            )
        } else {
            s.copy(
                step = PairStep.SETUP,
                connecting = false,
                codeDeadlineMs = null,
                items = SetupItem.entries.associateWith { ItemState.PENDING },
                problem = null,
                detail = null,
            )
        }

    // Six digits before the deadline → wrong code; every other case counts as expired.
    fun bondFailed(s: PairState, now: Long): PairState {
        // Judges expiry by the passed now rather than s.nowMs, so a late failure event is measured
        // at its own time.
        val expired = s.codeDeadlineMs != null && now > s.codeDeadlineMs
        val problem = if (s.step == PairStep.CODE && s.code.length == 6 && !expired) {
            Problem.WRONG_CODE
        } else {
            Problem.CODE_EXPIRED
        }
        return problem(s.copy(nowMs = now, connecting = false), problem)
    }

    /**
     * Replaces the state of one item and leaves the others unchanged.
     */
    fun item(s: PairState, item: SetupItem, state: ItemState): PairState =
        s.copy(items = s.items + (item to state))

    /**
     * Unlike problem(), this leaves connecting as it was.
     */
    fun setupFailed(s: PairState, item: SetupItem, detail: String?): PairState =
        s.copy(
            items = s.items + (item to ItemState.FAILED),
            problem = Problem.SETUP_FAILED,
            detail = detail,
        )

    // Back to choosing the watch to bond again; the verify step has to run again.
    fun rebondRequired(s: PairState): PairState =
        s.copy(
            step = PairStep.CHOOSE,
            connecting = true,
            code = "",
            codeDeadlineMs = null,
            rebond = true,
            items = s.items + (SetupItem.VERIFY to ItemState.PENDING),
            problem = null,
            detail = null,
        )

    fun problem(s: PairState, p: Problem, detail: String? = null): PairState =
        s.copy(connecting = p == Problem.SETUP_FAILED && s.connecting, problem = p, detail = detail)

    fun clearProblem(s: PairState): PairState = s.copy(problem = null, detail = null)

    /**
     * Does not check setupComplete. Once DONE, both next and back return the state unchanged.
     */
    fun done(s: PairState): PairState =
        s.copy(step = PairStep.DONE, problem = null, detail = null)

    // Jumps straight to the first unfinished item.
    fun resumeFrom(s: PairState): SetupItem? =
        SetupItem.entries.firstOrNull { s.items[it] != ItemState.DONE }
}
