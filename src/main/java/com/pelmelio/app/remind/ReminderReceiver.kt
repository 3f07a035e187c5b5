/*
 * Routes reminder broadcasts: the CHIME action goes to Reminders.chime, and any other intent goes
 * to Reminders.handle.
 */
package com.pelmelio.app.remind

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // finish sits in finally, so the async result is released even if a handler throws.
        val pending = goAsync()
        try {
            if (intent.action == CHIME) Reminders.chime(context) else Reminders.handle(context)
        } finally {
            pending.finish()
        }
    }

    companion object {
        const val CHIME = "com.pelmelio.app.CHIME"
    }
}
