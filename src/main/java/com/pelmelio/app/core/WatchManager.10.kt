package com.pelmelio.app.core

import com.pelmelio.alerts.Alert
import com.pelmelio.alerts.BatteryEvent
import com.pelmelio.alerts.BatteryMonitor
import com.pelmelio.alerts.BatteryReading
import com.pelmelio.alerts.BatteryStates
import com.pelmelio.alerts.Severity
import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.WatchException
import com.pelmelio.app.data.HealthStore
import com.pelmelio.app.data.Prefs
import com.pelmelio.app.notify.Notifier
import com.pelmelio.control.Command
import com.pelmelio.control.CommandMessages
import com.pelmelio.wpp.Message
import com.pelmelio.wpp.Structure
import com.pelmelio.wpp.Sync
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonPrimitive

class WatchManager(
    private val store: HealthStore,
    private val prefs: Prefs,
    private val notifier: Notifier,
    private val account: Account
) {
    private var session: WatchSession? = null
    val state = MutableStateFlow(LinkState.DISCONNECTED)
    private val log = MutableStateFlow<List<String>>(emptyList())
    val battery = MutableStateFlow<BatteryReading?>(null)
    private val dataVersion = MutableStateFlow(0) // bumped whenever new data is stored

    // -------------------------------------------------------------- Settings

    suspend fun applySetting(key: String, value: Any?): Boolean {
        // Settings cannot be applied until a profile exists; unknown keys also return false
        // without contacting the watch.
        val old = prefs.profile ?: return false
        val updated = when (key) {
            "step_goal" -> old.copy(stepGoal = value as Int)
            "sleep_goal_s" -> old.copy(sleepGoalSeconds = value as Int)
            "hr_low" -> old.copy(hrLimitLow = value as Int)
            "hr_high" -> old.copy(hrLimitHigh = value as Int)
            "time12h" -> old.copy(time12h = value as Boolean)
            "fahrenheit" -> old.copy(fahrenheit = value as Boolean)
            "glance" -> old.copy(glanceRaiseToWake = value as Boolean)
            "wear_pos" -> old.copy(wearingPosition = value as Int)
            else -> return false
        }
        // Every accepted key maps to either a Boolean or an Int, so any other value type fails the
        // cast here, just as it does in the profile copy above.
        val jv: JsonPrimitive = if (value is Boolean) JsonPrimitive(value)
        else JsonPrimitive(value as Int)
        val ok = op("setting $key") {
            val msg = CommandMessages.forSetting(schema, userId(), Command.Setting(key, jv), updated)
            val reply = it.send(msg)
            if (reply.command == schema.cmd("ERROR")) throw WatchException("watch rejected $key")
        } != null
        if (ok) {
            prefs.profile = updated
            val now = Instant.now().epochSecond
            store.addSamples(listOf(Sync.Sample(now, 0L, "setting_$key",
                if (value is Boolean) (if (value) 1.0 else 0.0) else (value as Int).toDouble())))
        }
        return ok
    }

    // ----------------------------------------------------------- Feature API

    /** Turns a feature on at the watch; true when the operation completed. */
    suspend fun enableFeature(name: String): Boolean = op("enabling $name") { enableFeatureAction(name, this)(it) } != null

    suspend fun setTime() { op("time") { setTimeAction()(it) } }

    suspend fun findWatch(): Message? = op("find watch") { session ->
        session.send(CommandMessages.findWatch(schema, 10))
    }

    // ---------------------------------------------------------------- Battery

    suspend fun readBattery(s: WatchSession) {
        val reply = s.send(Message(schema.cmd("BATTERY_STATUS")))
        // A reply without a BatteryStatus structure, or one that fails to decode, is dropped, so
        // nothing is stored and dataVersion does not change.
        val struct: Structure = reply.find(schema.type("BatteryStatus")) ?: return
        val d = schema.decode(struct) ?: return
        val reading = BatteryReading(d.long("batteryPercent").toInt(), d.long("batteryState").toInt(),
                                     d.long("batteryMv").toInt(), Instant.now().epochSecond)
        store.addBattery(reading)
        battery.value = reading

        val (newState, events) = BatteryMonitor.update(prefs.battery, prefs.batteryState, reading)
        // The new battery state is saved before any events are handled, so a failing notifier or
        // account queue cannot cause the same events to fire again on the next reading.
        prefs.batteryState = newState
        for (ev in events) {
            notifier.battery(ev)
            // Only Low and LowState events may carry a forward flag; all other events are only
            // shown locally.
            val fwd = when (ev) { is BatteryEvent.Low -> ev.forward; is BatteryEvent.LowState -> ev.forward; else -> false }
            if (fwd) account.queueAlert(Alert("me", "battery_low", reading.utc, Severity.INFO,
                "Watch battery at ${reading.percent} %", reading.percent.toDouble()))
        }
        log("== battery ${reading.percent} % (${BatteryStates.label(reading.state)}, ${reading.millivolts} mV)")
        // Incremented only after the reading is stored, so anything observing it reads the new
        // data.
        dataVersion.value += 1
    }

}
