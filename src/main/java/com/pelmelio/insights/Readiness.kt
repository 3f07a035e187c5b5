/*
 * Holds one day's readiness result; score stays null while still learning.
 */
package com.pelmelio.insights

data class Readiness(val score: Int?, val label: String, val reason: String)
