/*
 * Holds one ECG recording's samples, their rate, optional analysis results and status flags.
 */
package com.pelmelio.app.data

data class EcgRecording(
    val id: Long,
    val utc: Long,
    val sampleRate: Int,
    val samples: IntArray,
    val classification: String?,
    val heartRate: Double?,
    val completed: Boolean,
    val uploaded: Boolean = false,
)
