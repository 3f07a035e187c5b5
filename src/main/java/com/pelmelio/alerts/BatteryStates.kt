/*
 * Maps raw watch battery codes to charger and discharge groups and display labels.
 */
package com.pelmelio.alerts

/** Raw battery state codes. */
object BatteryStates {
    const val CHARGING = 0
    const val LOW = 1
    const val DISCHARGING = 2
    const val FULL_ON_CHARGER = 3

    val ON_CHARGER: Set<Int> = setOf(CHARGING, FULL_ON_CHARGER)
    val DISCHARGE: Set<Int> = setOf(LOW, DISCHARGING)

    /**
     * Unknown codes get a generic label with the number, e.g. 7 gives "state 7".
     */
    fun label(state: Int) = when (state) {
        CHARGING -> "charging"
        LOW -> "low"
        DISCHARGING -> "on battery"
        FULL_ON_CHARGER -> "charged"
        else -> "state $state"
    }
}
