// The host's part of running PelmeLio here: Android is Robolectric, and the screen is a Compose
// desktop scene. It starts MainActivity, shows its composed content, runs the main looper and the
// Compose clock, starts the services that the app starts, and carries out a user's commands. It
// holds no app logic.
package pelmelio.host

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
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
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.pelmelio.app.MainActivity
import java.io.File
import java.time.Duration
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class AppDriver(private val compose: ComposeContentTestRule) {
    val app = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /** Launches MainActivity (with [intent], if given) and shows its content. */
    fun start(intent: Intent? = null): AppDriver {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        compose.setContent { activity.content.value?.invoke() }
        settle()
        return this
    }

    /** Runs the looper, the services the app started and the Compose clock for [ms]. */
    fun settle(ms: Long = 300) {
        var t = 0L
        while (t < ms) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runStartedServices()
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(1)
            t += 50
        }
        compose.waitForIdle()
    }

    /** Android creates the services that the app starts; the host does that here. */
    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val c = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            c.withIntent(intent).startCommand(0, services.size)
        }
    }

    /** The node with exactly [text] if there is one, else the first whose text contains it. */
    private fun node(text: String): SemanticsNodeInteraction {
        val exact = compose.onAllNodes(hasText(text) or hasContentDescription(text))
        return if (exact.fetchSemanticsNodes().isNotEmpty()) exact.onFirst()
        else compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true)).onFirst()
    }

    /** Runs the app until [text] shows, or fails with the screen after [maxMs]. */
    fun waitFor(text: String, maxMs: Long = 120_000) {
        var t = 0L
        while (text !in screen()) { check(t < maxMs) { "no \"$text\" on screen:\n${screen()}" }; settle(200); t += 200 }
    }

    fun tap(text: String) {
        node(text).apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    /** Types into the focused field, or the only field on screen. */
    fun type(text: String) {
        val focused = compose.onAllNodes(isFocused() and hasSetTextAction()).fetchSemanticsNodes()
        (if (focused.isNotEmpty()) compose.onAllNodes(isFocused() and hasSetTextAction()) else compose.onAllNodes(hasSetTextAction()))
            .onFirst().performTextInput(text)
        settle()
    }

    fun back() {
        @Suppress("DEPRECATION") activity.onBackPressed()
        settle()
    }

    /** Grants the permissions that the app last asked for, as the system's dialog would. */
    fun grant() {
        val req = shadowOf(activity as Activity).lastRequestedPermission ?: return
        shadowOf(app).grantPermissions(*req.requestedPermissions)
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        settle()
    }

    fun shot(file: File) {
        val bitmap = compose.onAllNodes(isRoot()).onFirst().captureToImage().asSkiaBitmap()
        file.writeBytes(Image.makeFromBitmap(bitmap).encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    /** The screen's text, in the order of its semantics tree. */
    fun screen(): String {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            n.children.forEach(::walk)
        }
        // A dialog or a sheet is a root of its own, after the screen's.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
        return out.joinToString("\n")
    }
}
