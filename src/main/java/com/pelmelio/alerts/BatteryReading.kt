package com.pelmelio.alerts

/** One battery reading from the watch. */
data class BatteryReading(
    val percent: Int,      // charge level in percent
    val state: Int,        // raw state code (see BatteryStates)
    val millivolts: Int,   // battery voltage in mV
    val utc: Long          // epoch seconds
) {
    /**
     * This is true for both CHARGING and FULL_ON_CHARGER.
     */
    val onCharger: Boolean get() = state in BatteryStates.ON_CHARGER
}
