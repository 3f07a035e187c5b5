// The start command's entry (see ./start): runs one session of the app under Robolectric with the
// stand-in watch nearby, and reads the user's commands from standard input, one a line:
//   tap TEXT, type TEXT, back, pull, grant, pick FILE, notification TEXT, later, widget,
//   gps LAT LON SECONDS, open ACTION, post APP TITLE: TEXT, shot FILE, wait MS, quit,
//   watch readings FILE, watch ecg FILE, watch away, watch near, watch reset
// After each command it prints the screen's text, then what is new since the last one: the
// notifications posted or removed, the activities started for other apps (a shared file is copied
// under target/shared/), and what the watch did. This is the host's part; it holds no app logic.
package pelmelio.host

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.watch.StandInWatch

object Start {

    @JvmStatic fun main(args: Array<String>) {
        // The session runs in Robolectric's sandbox, which has its own copy of every class, so the
        // options reach it as system properties.
        val a = args.flatMap { it.split(' ') }.filter { it.isNotBlank() }
        // The word after --passkey is the passkey. The first other word not starting with "--"
        // names the readings file, as in "--passkey 1234 my.json".
        val passkey = a.indexOf("--passkey").takeIf { it >= 0 }?.let { a.getOrNull(it + 1) }
        passkey?.let { System.setProperty("pelmelio.passkey", it) }
        System.setProperty("pelmelio.readings", a.firstOrNull { !it.startsWith("--") && it != passkey } ?: "host/sample-readings.json")
        // Standard input is read here, outside the sandbox, and handed over through a JDK queue;
        // an empty Optional marks its end.
        val input = java.util.concurrent.LinkedBlockingQueue<java.util.Optional<String>>()
        // Stored as an object rather than a string, so the sandbox reaches this same queue through
        // the shared system properties.
        System.getProperties()["pelmelio.input"] = input
        // A daemon thread, so a read blocked on standard input never keeps the JVM alive.
        Thread {
            System.`in`.bufferedReader().forEachLine { input.put(java.util.Optional.of(it)) }
            input.put(java.util.Optional.empty())
        }.apply { isDaemon = true }.start()
        val result = JUnitCore().run(Request.method(HostSession::class.java, "session"))
        result.failures.forEach { System.err.println(it.trace) }
        // Exits with 1 when the session failed, after printing the failure traces.
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class HostSession {
    @get:Rule val compose = createComposeRule()

    @Test fun session() {
        val watch = StandInWatch(RuntimeEnvironment.getApplication()).start()
        watch.passkey = System.getProperty("pelmelio.passkey")
        // A missing path, or one that is not a file, leaves the watch without loaded readings.
        File(System.getProperty("pelmelio.readings", "")).takeIf { it.isFile }?.let { watch.load(it.readText()) }
        val d = AppDriver(compose).start()
        val nm = d.app.getSystemService(NotificationManager::class.java)
        var notifications = mapOf<String, String>()
        var buzzes = 0
        var shown = 0
        fun show() {
            println(d.screen())
            // Keyed by tag/id, so a notification updated in place is printed again and one that
            // disappears is printed as removed.
            val now = nm.activeNotifications.associate { s ->
                val n = s.notification
                "${s.tag}/${s.id}" to listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .joinToString(": ") + n.actions.orEmpty().joinToString("") { " [${it.title}]" }
            }
            now.filter { notifications[it.key] != it.value }.forEach { println("[notification] ${it.value}") }
            (notifications.keys - now.keys).forEach { println("[notification removed] ${notifications[it]}") }
            notifications = now
            for (intent in d.started) {
                // A chooser wraps the real intent in EXTRA_INTENT, and the inner intent is the one
                // described.
                val i = if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else intent
                val stream = i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                println("[started for another app] " + listOfNotNull(i.action, i.type, i.data, stream).joinToString(" "))
                // What the receiving app gets: the stream under its name, or the text.
                val text = i.getStringExtra(Intent.EXTRA_TEXT)
                val file = when {
                    // Named after the URI's last path segment, so a later share with the same name
                    // overwrites the file.
                    stream != null -> File("target/shared", stream.lastPathSegment!!).also { f ->
                        f.parentFile.mkdirs(); d.app.contentResolver.openInputStream(stream)!!.use { f.writeBytes(it.readBytes()) }
                    }
                    text != null -> File("target/shared/shared-text.txt").also { it.parentFile.mkdirs(); it.writeText(text) }
                    else -> null
                }
                file?.let { println("[shared as ${it.absolutePath}]") }
            }
            // Cleared so each started activity is reported only once.
            d.started.clear()
            // Only the vibrations and watch messages added since the last report are printed.
            watch.vibrations.drop(buzzes).forEach { (on, off, loops) -> println("[the watch buzzes: $on ms on, $off ms off, $loops times]") }
            buzzes = watch.vibrations.size
            watch.received.drop(shown).forEach { (_, title, text) -> println("[the watch shows: $title: $text]") }
            shown = watch.received.size
            watch.shownCode?.let { println("[the watch shows the code $it]") }
            println("----")
            System.out.flush()
        }
        show()
        @Suppress("UNCHECKED_CAST")
        val input = System.getProperties()["pelmelio.input"] as java.util.concurrent.BlockingQueue<java.util.Optional<String>>
        while (true) {
            // The empty Optional at the end of input ends the loop, and the session then passes.
            val line = input.take().orElse(null)?.trim() ?: break
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            // Everything after the first space, or empty when the line has none.
            val arg = line.substringAfter(' ', "")
            // A failing command prints only the first line of its message, and the session goes
            // on.
            val ok = runCatching {
                when (cmd) {
                    "tap" -> d.tap(arg)
                    "type" -> d.type(arg)
                    "back" -> d.back()
                    "pull" -> d.pull()
                    "grant" -> d.grant()
                    "pick" -> d.pick(File(arg))
                    "notification" -> d.notification(arg)
                    "later" -> println("[${d.later()}]")
                    "widget" -> println("[the widget: ${d.widget()}]")
                    "gps" -> arg.split(' ').let { d.gps(it[0].toDouble(), it[1].toDouble(), it[2].toLong()) }
                    "open" -> d.open(arg)
                    "post" -> d.post(arg.substringBefore(' '), arg.substringAfter(' ').substringBefore(": "), arg.substringAfter(": ", ""))
                    "watch" -> {
                        // For example "watch ecg f.json" gives "ecg" and the file "f.json".
                        val file = arg.substringAfter(' ', "")
                        when (arg.substringBefore(' ')) {
                            "readings" -> watch.load(File(file).readText()).record()
                            "ecg" -> JSONObject(File(file).readText()).let { o ->
                                val samples = o.getJSONArray("samples")
                                // The ECG file holds a samples array with rate, heart_rate and
                                // class.
                                watch.measureEcg(IntArray(samples.length()) { samples.getInt(it) }, o.getInt("rate"), o.getInt("heart_rate"), o.getInt("class"))
                            }
                            "away" -> watch.away()
                            "near" -> watch.near()
                            "reset" -> watch.factoryReset()
                            else -> error("unknown: watch $arg (watch readings FILE, watch ecg FILE, watch away, watch near, watch reset)")
                        }
                        d.settle()
                    }
                    "shot" -> d.shot(File(arg))
                    "wait" -> d.settle(arg.toLong())
                    "quit" -> return
                    else -> error("unknown command: $cmd (tap, type, back, pull, grant, pick, notification, later, widget, gps, open, post, watch, shot, wait, quit)")
                }
            }
            ok.exceptionOrNull()?.let { println("!! ${it.message?.lineSequence()?.first()}") }
            show()
        }
    }
}
