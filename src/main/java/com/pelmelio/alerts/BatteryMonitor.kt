/*
 * Folds one reading into the dedupe state, returning the next state and the events raised; feed
 * each returned state into the next call so alerts fire once.
 */
package com.pelmelio.alerts

/** Pure running battery notifier. */
object BatteryMonitor {

    fun update(
        cfg: BatteryConfig,
        state: BatteryState,
        r: BatteryReading
    ): Pair<BatteryState, List<BatteryEvent>> {
        val prev = state.last
        val events = mutableListOf<BatteryEvent>()

        val onCharger = r.onCharger
        // A first reading has no predecessor, so it can never count as a charge start.
        val chargeStarted = (r.state == BatteryStates.CHARGING)
                && prev != null && prev.state != BatteryStates.CHARGING && !prev.onCharger
        var notified = if (onCharger) emptySet() else state.notified
        var lowStateNotified = if (onCharger) false else state.lowStateNotified
        // The full flag persists only while the level stays at 90 or above; dropping to 89 rearms
        // it.
        var fullNotified = if (chargeStarted) false else (r.percent >= 90 && state.fullNotified)

        if (cfg.notifyChargingStarted && chargeStarted) {
            events.add(BatteryEvent.ChargingStarted(r))
        }

        if (cfg.notifyLow && (r.state in BatteryStates.DISCHARGE)) {
            if (r.state == BatteryStates.LOW && !lowStateNotified) {
                events.add(BatteryEvent.LowState(r, cfg.forwardToCaregivers))
                lowStateNotified = true
            }
            // Only the lowest newly crossed threshold is reported, but all crossed ones are
            // marked; with thresholds 20 and 10, a drop to 8 reports 10 and silences both.
            val crossed = cfg.thresholds.filter { r.percent <= it && it !in notified }
            crossed.minOrNull()?.let { th ->
                events.add(BatteryEvent.Low(th, r, cfg.forwardToCaregivers))
            }
            notified = notified + crossed
        }

        val fullSeen = r.state == BatteryStates.FULL_ON_CHARGER ||
                (onCharger && r.percent >= cfg.fullPercent)
        if (cfg.notifyFull && fullSeen && !fullNotified) {
            events.add(BatteryEvent.Full(r))
            fullNotified = true
        }

        return state.copy(
            last = r,
            notified = notified,
            fullNotified = fullNotified,
            lowStateNotified = lowStateNotified
        ) to events
    }
}
