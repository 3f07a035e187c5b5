package com.pelmelio.alerts

/** A transition worth surfacing locally (and optionally forwarding to caregivers). */
sealed class BatteryEvent {
    /**
     * threshold is the lowest of the thresholds crossed in this reading.
     */
    data class Low(val threshold: Int, val reading: BatteryReading, val forward: Boolean) : BatteryEvent()
    /**
     * Fires once per discharge when the watch reports the LOW state code.
     */
    data class LowState(val reading: BatteryReading, val forward: Boolean) : BatteryEvent()
    data class Full(val reading: BatteryReading) : BatteryEvent()
    data class ChargingStarted(val reading: BatteryReading) : BatteryEvent()
}
