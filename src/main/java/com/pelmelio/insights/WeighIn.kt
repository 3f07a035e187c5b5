/*
 * Holds one reading: a Long time value paired with a Double weight.
 */
package com.pelmelio.insights

data class WeighIn(val utc: Long, val kg: Double)
