package com.pelmelio.sleep

/** a contiguous, single-stage stretch of the night: from [start] to [end]. */
data class StageSpan(val start: Long, val end: Long, val stage: Stage)
