/*
 * Links this phone to a server account using the form's current values and reports the outcome in
 * msg.
 */
package com.pelmelio.app.ui

import androidx.compose.runtime.MutableState
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.data.ServerMode

/** Server section: link this phone to a server account. */
suspend fun serverSectionLink(m: WatchManager, mode: MutableState<ServerMode>, url: MutableState<String>, deviceId: MutableState<String>, token: MutableState<String>, userId: MutableState<String>, recovery: MutableState<String>, msg: MutableState<String>) {
    // The token and recovery fields are cleared only when link returns normally; any Throwable
    // keeps them and shows its message.
    msg.value = try { m.account.link(mode.value, url.value, deviceId.value, token.value, userId.value, recovery.value); recovery.value = ""; token.value = ""; "Linked. Data is encrypted before upload." } catch (t: Throwable) { "Could not link: ${t.message}" }
}
