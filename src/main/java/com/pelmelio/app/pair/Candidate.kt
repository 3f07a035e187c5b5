package com.pelmelio.app.pair

/** A watch found while scanning. */
data class Candidate(
    val id: String,
    val name: String,
    val rssi: Int,
    val status: CandidateStatus,
    val seenMs: Long,
) {
    /** Last word of the trimmed name if it is 1 to 4 characters long, otherwise empty. */
    val suffix: String get() = name.trim().substringAfterLast(' ', "").takeIf { it.length in 1..4 }.orEmpty()

    /**
     * Only the first occurrence of the suffix is removed, from the end; "Watch A1B2" becomes
     * "Watch · A1B2", and a name without a short last word stays unchanged.
     */
    val title: String get() = if (suffix.isNotEmpty()) name.trim().removeSuffix(suffix).trim() + " · $suffix" else name

    /** Signal strength in bars 1 = far, 4 = close. */
    val bars: Int get() = when {
        // Thresholds are checked from strongest down, so -60 gives 4 bars, -65 gives 3, -75 gives
        // 2 and -81 gives 1.
        rssi >= -60 -> 4
        rssi >= -70 -> 3
        rssi >= -80 -> 2
        else -> 1
    }

    /** Plain-language distance. */
    val distance: String get() = when {
        rssi >= -60 -> "very close"
        // These cut points differ from the bar ones, so -72 shows 3 bars yet reads "nearby".
        rssi >= -75 -> "nearby"
        else -> "far, move closer"
    }
}
