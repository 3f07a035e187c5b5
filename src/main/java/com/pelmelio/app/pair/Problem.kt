package com.pelmelio.app.pair

/**
 * Everything that can stop pairing. The state holds at most one at a time.
 */
enum class Problem {
    /**
     * PairState holds one nullable problem, so setting a new one replaces any earlier problem.
     */
    BLUETOOTH_OFF,
    PERMISSION_DENIED,
    NOT_FOUND,
    OUT_OF_RANGE,
    DISCONNECTED,
    WRONG_CODE,
    CODE_EXPIRED,
    OTHER_PHONE,
    NOT_RESET,
    SETUP_FAILED,
    MANUAL_UNPAIR,
}
