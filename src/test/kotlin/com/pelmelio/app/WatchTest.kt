package com.pelmelio.app

import android.Manifest
import android.app.Application
import android.os.Looper
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.pair.PairController
import com.pelmelio.app.pair.PairStep
import com.pelmelio.wpp.Setup
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.watch.StandInWatch

/** Shared set-up for tests that run the app against the stand-in watch under Robolectric. */
abstract class WatchTest {
    lateinit var app: Application
    lateinit var watch: StandInWatch
    val m: WatchManager get() = WatchManager.get(app)
    val profile = Setup.Profile("Ana", 315_532_800, 1, 168, 61_000)
    /** Whether the app has its Bluetooth permissions from the start. */
    open val grantBluetooth = true

    @Before fun setUpWatch() {
        // One app per test: the process-wide manager starts afresh.
        WatchManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.let { f ->
            (f.get(null) as WatchManager?)?.store?.close()
            f.set(null, null)
        }
        StandInWatch.reset()
        app = RuntimeEnvironment.getApplication()
        // Granted before the watch starts; subclasses set grantBluetooth to false to test without
        // these permissions.
        if (grantBluetooth) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS)
        watch = StandInWatch(app).start()
    }

    /**
     * The idle after disconnect runs the looper work the disconnect queues.
     */
    @After fun tearDownWatch() { m.disconnect(); idle(1000) }

    /** Runs the main looper (and the clock) for [ms]. */
    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the looper until [done], or fails after [maxMs] of looper time. */
    fun until(maxMs: Long = 120_000, done: () -> Boolean) {
        var t = 0L
        while (!done()) {
            // t counts looper time, not wall time, so a slow machine does not shorten the limit.
            check(t < maxMs) { "condition not met after $maxMs ms" }
            idle(50); t += 50
            Thread.sleep(1)
        }
    }

    /** Runs a suspending call of the app on the main thread and waits for its result. */
    fun <T> call(block: suspend () -> T): T {
        // Dispatchers.Main runs on Robolectric's main looper, so the block only advances while
        // until() idles it.
        val d = CoroutineScope(Dispatchers.Main).async { block() }
        until { d.isCompleted }
        // getCompleted rethrows the block's exception, so callers can catch a failure with
        // runCatching.
        @Suppress("OPT_IN_USAGE") return d.getCompleted()
    }

    /** Pairs the stand-in watch through the wizard's controller, as a first run does. */
    fun pair(): PairController {
        val c = PairController(m, permissions = true, bluetoothOn = true)
        c.next(); c.next()
        c.setProfile(profile)
        c.next()
        until { c.state.value.step == PairStep.CHOOSE && c.state.value.candidates.isNotEmpty() }
        c.select(watch.address)
        c.next()
        // Typing the code needs both the watch's code and the CODE step.
        until { watch.shownCode != null && c.state.value.step == PairStep.CODE }
        c.typeCode(watch.shownCode!!)
        // Every setup item must be DONE before the last next() ends the wizard.
        until { c.state.value.step == PairStep.SETUP && c.state.value.items.values.all { it.name == "DONE" } }
        c.next()
        return c
    }
}
