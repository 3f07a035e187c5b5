// The host's part of running PelmeLio here: Android is Robolectric, and the screen is a Compose
// desktop scene. It starts MainActivity, shows the composed content of the app's activity on top,
// runs the main looper and the Compose clock, starts the services and activities that the app
// starts, answers the system screens that it opens, plays the phone's other parts (alarms, jobs,
// GPS, the home screen, other apps) and carries out a user's commands. It holds no app logic.
package pelmelio.host

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.health.connect.client.HealthConnectClient
import com.pelmelio.app.MainActivity
import com.pelmelio.app.R
import com.pelmelio.app.widget.VitalsWidget
import java.io.File
import java.time.Duration
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Drives one app session through the compose rule. Every user action ends in settle(), so the
 * screen shows the action's effects before the next command reads it.
 */
class AppDriver(private val compose: ComposeContentTestRule) {
    val app = RuntimeEnvironment.getApplication()
    /** The latest MainActivity. */
    lateinit var activity: MainActivity
    /** The app's activities, the one on top last. */
    private val stack = mutableStateListOf<ActivityController<out ComponentActivity>>()
    /**
     * The activity on top. It throws on an empty stack, which start() prevents by launching
     * MainActivity first.
     */
    private val top get() = stack.last().get()
    /**
     * Services keyed by class name, so a second start of the same service reaches the existing
     * instance instead of creating another.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /** The activities that the app started for other apps, for the start to show. */
    val started = mutableListOf<Intent>()
    /** The system screens and pickers among them that wait for the user's answer. */
    private val asked = mutableListOf<Intent>()
    private val locations = app.getSystemService(LocationManager::class.java)
    /**
     * Time of the last GPS fix, so consecutive fixes are spaced by the given seconds rather than
     * by wall-clock time.
     */
    private var lastFixMs: Long? = null
    private var widgetId: Int? = null
    private val otherApps = mutableSetOf<String>()
    private var posted = 0
    /**
     * Lazy, so it is looked up only when grant() or post() needs it. single() fails unless exactly
     * one notification listener service is declared in the app's package.
     */
    private val listener by lazy {
        val info = app.packageManager.queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.packageName), 0).single().serviceInfo
        ComponentName(info.packageName, info.name)
    }

    /** Launches MainActivity (with [intent], if given) and shows the content of the activity on top. */
    fun start(intent: Intent? = null): AppDriver {
        // GPS is enabled before the launch, so the app finds a provider on its first location
        // request.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        launch(MainActivity::class.java, intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // The activities below the top one stay composed, as their views stay on a phone, out of sight.
        compose.setContent {
            // key(c) ties each composition to its controller, so popping the top activity does not
            // recompose the ones below as new content.
            Box { stack.forEach { c -> key(c) {
                // Hidden activities are transparent and have their semantics cleared, so screen(),
                // tap() and type() only ever find the top activity's nodes.
                Box(if (c === stack.last()) Modifier else Modifier.alpha(0f).clearAndSetSemantics {}) { c.get().content.value?.invoke() }
            } } }
        }
        settle()
        return this
    }

    /** Runs the looper, the services and activities the app started and the Compose clock for [ms]. */
    fun settle(ms: Long = 300) {
        // Steps of 50 ms. Each step idles the looper, starts what the app queued and advances the
        // Compose clock by the same amount, so the default 300 ms runs six rounds.
        var t = 0L
        while (t < ms) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runStartedServices()
            runStartedActivities()
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(1)
            t += 50
        }
        compose.waitForIdle()
    }

    /** Android creates the services that the app starts; the host does that here. */
    private fun runStartedServices() {
        while (true) {
            // Drains every service started since the last step. An intent without an explicit
            // component is skipped.
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val c = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            // create() runs only on the first start. Later starts reuse the controller and only
            // deliver the new intent.
            c.withIntent(intent).startCommand(0, services.size)
        }
    }

    /**
     * Android starts the activities that the app starts: its own here, on top or, for a singleTop
     * one already on top, as a new intent; those of other apps are kept for the start to show and
     * the user to answer. A finished activity leaves, and the one below comes back.
     */
    private fun runStartedActivities() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // An activity counts as the app's own only if it resolves inside this package.
            // Anything else, such as a chooser, a system screen or a picker, is recorded as
            // started and as waiting for an answer.
            val own = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }
            if (own != null) launch(Class.forName(own.name), intent) else { started += intent; asked += intent }
        }
        // Pops finished activities until a running one is on top. The bottom activity stays even
        // when it is finishing.
        while (stack.size > 1 && top.isFinishing) {
            stack.removeLast().pause().stop().destroy()
            // restart().resume() brings the activity below back to the foreground, as Android does
            // when the one above finishes.
            stack.last().restart().resume()
        }
    }

    private fun launch(cls: Class<*>, intent: Intent) {
        // CLEAR_TASK destroys the whole stack before the new activity is pushed, and it also
        // bypasses the singleTop reuse.
        val clearTask = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
        val info = app.packageManager.getActivityInfo(ComponentName(app, cls), 0)
        // A singleTop activity already on top gets onNewIntent instead of a second instance.
        if (!clearTask && stack.isNotEmpty() && top.javaClass == cls && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) { stack.last().newIntent(intent); return }
        // The old top is paused and stopped, not destroyed, so it stays composed underneath.
        stack.lastOrNull()?.pause()?.stop()
        if (clearTask) { stack.forEach { it.destroy() }; stack.clear() }
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(cls as Class<ComponentActivity>, intent).setup()
        (top as? MainActivity)?.let { activity = it }
    }

    /** The node with exactly [text] if there is one, else the first whose text contains it. */
    private fun node(text: String): SemanticsNodeInteraction {
        // Exact matches come first, so "Save" prefers a node labelled exactly that over "Save as".
        // Only when there is none does a substring match count.
        val exact = compose.onAllNodes(hasText(text) or hasContentDescription(text))
        return if (exact.fetchSemanticsNodes().isNotEmpty()) exact.onFirst()
        else compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true)).onFirst()
    }

    /** Runs the app until [text] shows, or fails with the screen after [maxMs]. */
    fun waitFor(text: String, maxMs: Long = 120_000) {
        var t = 0L
        // Polls every 200 ms of app time. With the default limit that is up to 600 rounds before
        // failing with the current screen text.
        while (text !in screen()) { check(t < maxMs) { "no \"$text\" on screen:\n${screen()}" }; settle(200); t += 200 }
    }

    fun tap(text: String) {
        // performScrollTo fails on a node outside any scrollable container, so its failure is
        // ignored and the click still goes ahead.
        node(text).apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    /** Types into the focused field, or the only field on screen. */
    fun type(text: String) {
        // A focused editable field wins. Otherwise the first editable field on screen gets the
        // text.
        val focused = compose.onAllNodes(isFocused() and hasSetTextAction()).fetchSemanticsNodes()
        (if (focused.isNotEmpty()) compose.onAllNodes(isFocused() and hasSetTextAction()) else compose.onAllNodes(hasSetTextAction()))
            .onFirst().performTextInput(text)
        settle()
    }

    fun back() {
        // Goes through the top activity's back handling, so the app's own back callbacks run.
        @Suppress("DEPRECATION") top.onBackPressed()
        settle()
    }

    /**
     * Answers the system screen that the app last opened to ask, granting all that it asked for:
     * the permission dialog and Health Connect's screen answer through the activity's own result
     * dispatch; notification access is turned on for the app's listener.
     */
    fun grant() {
        // Only permission requests, Health Connect and notification-listener settings are answered
        // here, the latest one first. Document pickers stay queued for pick().
        val ask = asked.lastOrNull { it.action in GRANTS } ?: return
        asked -= ask
        if (ask.action == Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS) {
            // Notification access is this secure setting listing the enabled listener components,
            // and post() checks the same setting.
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener.flattenToString())
        } else if (ask.action == HealthConnectClient.ACTION_REQUEST_PERMISSIONS) {
            val names = ask.getStringArrayExtra(HealthConnectClient.EXTRA_PERMISSIONS)!!
            // Granted before the result is delivered, so a permission check inside the result
            // callback already passes.
            shadowOf(app).grantPermissions(*names)
            shadowOf(top as Activity).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra(HealthConnectClient.EXTRA_PERMISSIONS, names))
        } else {
            val names = ask.getStringArrayExtra(PERMISSION_NAMES)!!
            shadowOf(app).grantPermissions(*names)
            // The result carries the names plus one PERMISSION_GRANTED per name, as the permission
            // request contract reads them.
            shadowOf(top as Activity).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names)
                .putExtra(PERMISSION_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
        }
        settle()
    }

    /** Answers the document picker that the app opened with [file]. */
    fun pick(file: File) {
        // Fails when no create or open document request is waiting.
        val ask = asked.lastOrNull { it.action == Intent.ACTION_CREATE_DOCUMENT || it.action == Intent.ACTION_OPEN_DOCUMENT }
            ?: error("no document picker is open")
        asked -= ask
        shadowOf(top as Activity).receiveResult(ask, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
        settle()
    }

    /** Taps the notification titled [text], or its action of that title, sending its PendingIntent as Android does. */
    fun notification(text: String) {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Action titles are searched first across all active notifications, so an action button
        // with the text wins over a notification titled the same.
        val action = nm.activeNotifications.flatMap { it.notification.actions.orEmpty().asList() }.firstOrNull { it.title.toString() == text }
        if (action != null) action.actionIntent.send() else {
            val n = nm.activeNotifications.firstOrNull { it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == text }
                ?: error("no notification \"$text\"")
            n.notification.contentIntent?.send()
            // Android removes an auto-cancel notification when it is tapped. Here it is cancelled
            // by hand after its content intent is sent.
            if (n.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) nm.cancel(n.tag, n.id)
        }
        settle()
    }

    /**
     * The next thing that the app scheduled comes due: its earliest alarm fires; with no alarm
     * left, each of its scheduled jobs runs once (a one-off job leaves the schedule). Tells which.
     */
    fun later(): String {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Alarms take priority, and one call fires at most one alarm. Jobs run only when no alarm
        // is left.
        val alarm = alarms.peekNextScheduledAlarm()
        if (alarm != null) {
            val intent = alarm.operation?.let { shadowOf(it).savedIntent }
            alarms.fireAlarm(alarm)
            settle()
            // For example "the alarm fired: CheckInReceiver com.pelmelio.app.CHECK_IN_TIMEOUT".
            return "the alarm fired: " + listOfNotNull(intent?.component?.className?.substringAfterLast('.'), intent?.action).joinToString(" ")
        }
        val jobs = app.getSystemService(JobScheduler::class.java)
        val ran = jobs.allPendingJobs.map { job ->
            if (!job.isPeriodic) jobs.cancel(job.id)
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
            // Only the job id and extras are real. Every other parameter is null, false or zero.
            service.onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
            job.service.className.substringAfterLast('.')
        }
        settle()
        return if (ran.isEmpty()) "nothing is scheduled" else "the jobs ran: ${ran.joinToString()}"
    }

    /** Pulls the screen down, as a user does to refresh it. */
    fun pull() {
        // Swipes on the first root, which is the screen's own, not a dialog's.
        compose.onAllNodes(isRoot()).onFirst().performTouchInput { swipeDown() }
        settle()
    }

    /** Places the vitals widget on the home screen (the first time) and returns its text. */
    fun widget(): String {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The widget is created once, so later calls read updates to the same widget id.
        val id = widgetId ?: widgets.createWidget(VitalsWidget::class.java, R.layout.widget_vitals).also { widgetId = it }
        settle()
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView) out += v.text.toString()
            // A depth-first walk collects every TextView's text in layout order, and the texts are
            // joined by two spaces.
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(widgets.getViewFor(id))
        return out.joinToString("  ")
    }

    /** The phone's GPS reports a fix at [lat], [lon], [seconds] after the previous one. */
    fun gps(lat: Double, lon: Double, seconds: Long) {
        // The first fix is based on the wall clock, and later ones add to the previous fix. For
        // example, 30 seconds after a fix at t gives time t + 30000 ms and elapsedRealtimeNanos of
        // that times 1 000 000.
        val t = (lastFixMs ?: System.currentTimeMillis()) + seconds * 1000
        lastFixMs = t
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = t; elapsedRealtimeNanos = t * 1_000_000; accuracy = 5f
        })
        settle()
    }

    /**
     * Does what another app would: launches the app with a deep-link [action] (start_walk), or
     * opens the app's activity that takes the intent action [action].
     */
    fun open(action: String) {
        // A dot marks an intent action aimed at the app's package. Otherwise the word is a
        // deep-link name passed as EXTRA_ACTION on the launcher intent. NEW_TASK is needed for a
        // start from the application context.
        app.startActivity((if ('.' in action) Intent(action).setPackage(app.packageName)
            else app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra(MainActivity.EXTRA_ACTION, action))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        settle()
    }

    /**
     * Another app on the phone, [pkg] (installed with its launcher icon the first time), posts a
     * notification; the app's listener sees it while it has notification access.
     */
    fun post(pkg: String, title: String, text: String) {
        // Each package is registered once, with a launcher entry labelled by its name.
        if (otherApps.add(pkg)) {
            val main = ComponentName(pkg, "$pkg.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(main).nonLocalizedLabel = pkg
            shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val access = Settings.Secure.getString(app.contentResolver, "enabled_notification_listeners").orEmpty()
        // Without notification access (see grant()), the listener never gets the notification.
        if (listener.flattenToString() in access) {
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(listener.className) {
                Robolectric.buildService(Class.forName(listener.className) as Class<Service>).create()
            }.get() as NotificationListenerService
            // Each notification gets a new id from posted, starting at 1, with uid 10000 and no
            // tag.
            service.onNotificationPosted(StatusBarNotification(pkg, pkg, ++posted, null, 10_000, 0,
                Notification.Builder(app, "other").setContentTitle(title).setContentText(text).build(),
                Process.myUserHandle(), null, System.currentTimeMillis()))
        }
        settle()
    }

    fun shot(file: File) {
        // Only the first root is captured, so an open dialog does not appear in the shot.
        val bitmap = compose.onAllNodes(isRoot()).onFirst().captureToImage().asSkiaBitmap()
        file.writeBytes(Image.makeFromBitmap(bitmap).encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    /** The screen's text, in the order of its semantics tree. */
    fun screen(): String {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            // Editable text is bracketed, so typed input is told apart from labels.
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            n.children.forEach(::walk)
        }
        // A dialog or a sheet is a root of its own, after the screen's.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
        return out.joinToString("\n")
    }

    private companion object {
        /**
         * The extras that the permission request contract reads and writes, given as plain
         * strings.
         */
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
        val GRANTS = setOf("android.content.pm.action.REQUEST_PERMISSIONS", HealthConnectClient.ACTION_REQUEST_PERMISSIONS,
            Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
    }
}
