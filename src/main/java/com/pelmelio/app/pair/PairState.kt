package com.pelmelio.app.pair

/**
 * The whole wizard as one immutable value.
 */
data class PairState(
    val step: PairStep = PairStep.INTRO,
    val needsProfile: Boolean = true,
    val profileValid: Boolean = false,
    val permissions: Boolean = false,
    val bluetoothOn: Boolean = false,
    val candidates: List<Candidate> = emptyList(),
    val selected: String? = null,
    val scanStartedMs: Long = 0L,
    val nowMs: Long = 0L,
    val connecting: Boolean = false,
    val code: String = "",
    val codeDeadlineMs: Long? = null,
    val systemPrompt: Boolean = false,
    val rebond: Boolean = false,
    val items: Map<SetupItem, ItemState> = SetupItem.entries.associateWith { ItemState.PENDING },
    val problem: Problem? = null,
    val detail: String? = null,
)
