/*
 * Four statuses a scanned Candidate can carry in its status field.
 */
package com.pelmelio.app.pair

enum class CandidateStatus {
    READY,
    MAYBE_PAIRED,
    UNTESTED,
    UNSUPPORTED,
}
