/*
 * Bundles weight results into one immutable value; every field except trendLine may be null, and
 * latest reuses WeighIn.
 */
package com.pelmelio.insights

import java.time.LocalDate

data class WeightAnalysis(
    val latest: WeighIn?,
    val trend: Double?,
    val trendLine: List<Pair<Long, Double>>,
    val ratePerWeek: Double?,
    val change7d: Double?,
    val change30d: Double?,
    val bmi: Double?,
    val bmiLabel: String?,
    val goalDate: LocalDate?,
)
