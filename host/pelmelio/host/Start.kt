// The start command's entry (see ./start): runs one session of the app under Robolectric with the
// stand-in watch nearby, and reads the user's commands from standard input, one a line:
//   tap TEXT, type TEXT, back, grant, shot FILE, wait MS, quit
// After each command it prints the screen's text. This is the host's part; it holds no app logic.
package pelmelio.host

import androidx.compose.ui.test.junit4.createComposeRule
import java.io.File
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
        val passkey = a.indexOf("--passkey").takeIf { it >= 0 }?.let { a.getOrNull(it + 1) }
        passkey?.let { System.setProperty("pelmelio.passkey", it) }
        System.setProperty("pelmelio.readings", a.firstOrNull { !it.startsWith("--") && it != passkey } ?: "host/sample-readings.json")
        // Standard input is read here, outside the sandbox, and handed over through a JDK queue;
        // an empty Optional marks its end.
        val input = java.util.concurrent.LinkedBlockingQueue<java.util.Optional<String>>()
        System.getProperties()["pelmelio.input"] = input
        Thread {
            System.`in`.bufferedReader().forEachLine { input.put(java.util.Optional.of(it)) }
            input.put(java.util.Optional.empty())
        }.apply { isDaemon = true }.start()
        val result = JUnitCore().run(Request.method(HostSession::class.java, "session"))
        result.failures.forEach { System.err.println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class HostSession {
    @get:Rule val compose = createComposeRule()

    @Test fun session() {
        val watch = StandInWatch(RuntimeEnvironment.getApplication()).start()
        watch.passkey = System.getProperty("pelmelio.passkey")
        File(System.getProperty("pelmelio.readings", "")).takeIf { it.isFile }?.let { watch.load(it.readText()) }
        val d = AppDriver(compose).start()
        fun show() {
            println(d.screen())
            watch.shownCode?.let { println("[the watch shows the code $it]") }
            println("----")
            System.out.flush()
        }
        show()
        @Suppress("UNCHECKED_CAST")
        val input = System.getProperties()["pelmelio.input"] as java.util.concurrent.BlockingQueue<java.util.Optional<String>>
        while (true) {
            val line = input.take().orElse(null)?.trim() ?: break
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            val ok = runCatching {
                when (cmd) {
                    "tap" -> d.tap(arg)
                    "type" -> d.type(arg)
                    "back" -> d.back()
                    "grant" -> d.grant()
                    "shot" -> d.shot(File(arg))
                    "wait" -> d.settle(arg.toLong())
                    "quit" -> return
                    else -> error("unknown command: $cmd (tap, type, back, grant, shot, wait, quit)")
                }
            }
            ok.exceptionOrNull()?.let { println("!! ${it.message?.lineSequence()?.first()}") }
            show()
        }
    }
}
