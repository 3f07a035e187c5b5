/*
 * Names the destinations that any screen can push onto the navigation stack. Some carry an id or
 * key that the destination screen reads.
 */
package com.pelmelio.app.ui

// Non-tab top-level destinations pushed from any tab (ECG detail, Diagnostics…).
sealed interface Route {
    data object Diagnostics : Route
    data object Changelog : Route
    data object Help : Route
    data object Tutorials : Route
    data class Ecg(val id: Long) : Route
    data object Settings : Route
    data object Walks : Route
    data class Walk(val id: Long) : Route
    /**
     * The key selects a MetricScreen definition; unknown keys show heart rate.
     */
    data class Metric(val key: String) : Route
    data object Battery : Route
    data object WatchNotify : Route
    data object Weight : Route
    data object Reminders : Route
}
