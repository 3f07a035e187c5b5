/*
 * Checks parsing of control commands: envelope fields, unknown types kept as Unknown, and
 * envelopes rejected for version, feature name or setting key. It also checks the JSON of an ok
 * result, and how a single heart-rate bound becomes a THRESHOLDS_SET message whose other bound
 * comes from the profile.
 */
package com.pelmelio.control

import com.pelmelio.wpp.Schema
import com.pelmelio.wpp.Setup
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ControlTest {
    @Test fun `envelopes parse their commands and refuse what they can't trust`() {
        val e = Command.parseEnvelope("""{"v":1,"id":"c9","expires":5,"type":"setting","params":{"key":"step_goal","value":9000}}""")
        assertEquals(Command.Setting("step_goal", JsonPrimitive(9000)), e.command)
        assertEquals(5L, e.expires)
        // An unknown type parses without throwing into Unknown, unlike the rejected envelopes
        // below.
        assertEquals(Command.Unknown("reboot"), Command.parse("""{"type":"reboot"}"""))
        // A feature command with no enabled flag in its params comes out enabled.
        assertEquals(Command.Feature("ecg", true), Command.parse("""{"type":"feature","params":{"name":"ecg"}}"""))
        // Version 2, feature "xray" and setting key "volume"; parseEnvelope must throw for each.
        for (bad in listOf("""{"v":2,"type":"sync_now"}""", """{"type":"feature","params":{"name":"xray"}}""",
                """{"type":"setting","params":{"key":"volume","value":3}}"""))
            assertTrue(bad, runCatching { Command.parseEnvelope(bad) }.isFailure)
        // ok() leaves detail empty, and the id and the `at` timestamp come from the toJson
        // arguments.
        assertEquals("""{"v":1,"id":"c9","status":"ok","detail":"","at":7}""", CommandResult.ok().toJson("c9", 7))
    }

    @Test fun `a heart-rate setting keeps the other bound from the profile`() {
        val schema = Schema.load()
        val p = Setup.Profile("Ana", 0, 1, 168, 61_000, hrLow = 40, hrHigh = 150)
        val m = CommandMessages.forSetting(schema, 7, Command.Setting("hr_low", JsonPrimitive(45)), p)
        assertEquals(schema.cmd("THRESHOLDS_SET"), m.command)
        // The first structure is skipped; the remaining two are the low and high bounds in that
        // order. high is 150 because only hr_low was given and the profile's hrHigh fills it.
        val (low, high) = m.structures.drop(1).map { schema.decode(it) }
        assertEquals(45L, low.long("value")); assertEquals(150L, high.long("value"))
    }
}
