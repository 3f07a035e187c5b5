package com.pelmelio.app.pair

/**
 * Where the wizard is. Failures are not steps; they are carried separately in [PairState.problem].
 */
enum class PairStep {
    /**
     * Starting step, since PairState.step defaults to it.
     */
    INTRO,
    MODE,
    PROFILE,
    CHOOSE,
    CODE,
    SETUP,
    DONE,
}
