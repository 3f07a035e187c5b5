package com.pelmelio.app

import android.content.Context

/**
 * Keys that never leave this phone except inside an encrypted backup: per watch, keyed by the
 * watch's address, the account id and secret it was enrolled with; and the server account's
 * master, user id, device id and device key. Kept in a private file of the app.
 */
class SecretStore(context: Context) {
    private val prefs = context.getSharedPreferences("secrets", Context.MODE_PRIVATE)

    data class WatchKeys(val accountId: Long, val secret: String)

    /**
     * Stored as "accountId:secret". limit = 2 keeps any colons inside the secret.
     */
    fun get(mac: String): WatchKeys? = prefs.getString("watch:$mac", null)?.let {
        val (id, secret) = it.split(':', limit = 2)
        WatchKeys(id.toLong(), secret)
    }

    fun put(mac: String, keys: WatchKeys) {
        // commit() writes synchronously, so the keys are stored when put returns.
        prefs.edit().putString("watch:$mac", "${keys.accountId}:${keys.secret}").commit()
    }

    fun remove(mac: String) {
        prefs.edit().remove("watch:$mac").commit()
    }

    fun getValue(key: String): String? = prefs.getString(key, null)

    /** Null clears the value. */
    fun putValue(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit()
    }

    /**
     * Every entry, including the "watch:" ones, converted to a string.
     */
    fun exportAll(): Map<String, String> = prefs.all.mapValues { it.value.toString() }

    /** Replaces everything stored with [values]. */
    fun importAll(values: Map<String, String>) {
        // clear() and the puts go in one commit, so keys missing from values are gone afterwards.
        prefs.edit().clear().apply { values.forEach { (k, v) -> putString(k, v) } }.commit()
    }
}
