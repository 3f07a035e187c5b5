package com.pelmelio.insights

/** A message with its severity level. */
data class Insight(val level: Int, val text: String)
