/*
 * Sends a test event through the webhook described by the form's current field values and writes
 * the delivery outcome into the test status state.
 */
package com.pelmelio.app.ui

import androidx.compose.runtime.MutableState
import com.pelmelio.app.net.Webhooks
import org.json.JSONObject

suspend fun sendTestWebhook(
    start: Webhooks.Hook,
    name: MutableState<String>, kind: MutableState<Webhooks.Kind>,
    url: MutableState<String>, secret: MutableState<String>,
    events: MutableState<Set<String>>, test: MutableState<String>,
) {
    val hook = webhookCurrent(start, name, kind, url, secret, events)
    // send a test event built from the current form values
    val payload = JSONObject().put("test", true)
    val err = Webhooks.send(hook, "test", "PelmeLio test",
        "Webhook works. This is a test from PelmeLio.", payload)
    // A null error from send means delivery worked; any other value is shown after "Failed:".
    setWebhookTest(test, if (err == null) "Delivered \u2713" else "Failed: $err")
}
