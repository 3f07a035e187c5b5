/*
 * Integer movement codes, returned by WalkRecorder.classify and stored in WalkLive.mode.
 */
package com.pelmelio.app.walk

/** Movement modes. */
object Mode {
    const val WALK = 0
    const val RUN = 1
    /**
     * Chosen when speed exceeds 6.5, or exceeds 3.0 with cadence below 30.
     */
    const val VEHICLE = 2
    const val STILL = 3
}
