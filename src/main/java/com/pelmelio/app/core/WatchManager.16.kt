package com.pelmelio.app.core

import android.content.Context

class WatchManager(private val context: Context) {

    /**
     * Plain value holder; data class gives equality and copy by field values.
     */
    data class StreakInfo(
        val steps: Int,
        val stepsBest: Int,
        val sleep: Int,
        val weighIns: Int,
        val walksThisWeek: Int
    )
}
