/*
 * Snapshot of one live measurement: its start, the samples so far, and an optional stop.
 */
package com.pelmelio.app.core

import com.pelmelio.wpp.Measure
import java.time.Instant

data class LiveState(
    val start: Measure.Start,
    val samples: IntArray = IntArray(0),
    val stop: Measure.Stop? = null,
    val startedUtc: Long = Instant.now().epochSecond,
)
