package com.pelmelio.sleep

/**
 * The sleep stages a level can map to; UNKNOWN stands for levels missing from the table.
 */
enum class Stage {
    /**
     * UNKNOWN is never produced from values.json; it only marks levels with no entry.
     */
    AWAKE, LIGHT, DEEP, REM, MANUAL, UNCERTAIN, UNKNOWN,
}
