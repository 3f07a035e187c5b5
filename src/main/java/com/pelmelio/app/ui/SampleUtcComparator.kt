package com.pelmelio.app.ui

import com.pelmelio.wpp.Sync
import kotlin.comparisons.compareValues

// Orders samples by UTC time, oldest first.
class SampleUtcComparator : Comparator<Sync.Sample> {
    /**
     * compareValues sorts a null utc before any non-null value.
     */
    override fun compare(a: Sync.Sample, b: Sync.Sample): Int =
        compareValues(a.utc, b.utc)
}
