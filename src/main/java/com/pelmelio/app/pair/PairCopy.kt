/*
 * Maps each Problem to fixed sheet copy made of a title, a body and an action label. The when in
 * of has no else branch, so as an expression it must cover every Problem value, and a new value
 * needs its own branch before the code compiles.
 */
package com.pelmelio.app.pair

/** Sheet copy per problem. */
object PairCopy {
    /**
     * Holds one sheet's three strings; as a data class, two Texts with equal strings compare
     * equal.
     */
    data class Text(val title: String, val body: String, val action: String)

    /**
     * Builds a fresh Text on every call without caching, so callers get equal but distinct
     * instances.
     */
    fun of(p: Problem): Text = when (p) {
        Problem.BLUETOOTH_OFF -> Text(
            "Bluetooth is off",
            "PelmeLio needs Bluetooth to reach your watch.",
            "Turn on Bluetooth",
        )
        /**
         * The body escapes its inner quotes so "Nearby devices" shows in quotation marks.
         */
        Problem.PERMISSION_DENIED -> Text(
            "Nearby devices permission needed",
            "Android asks for \"Nearby devices\" so the app can find your watch. PelmeLio never uses your location.",
            "Allow",
        )
        Problem.NOT_FOUND -> Text(
            "No watch found yet",
            "Make sure the watch shows the pairing screen and is within a metre of the phone.",
            "Scan again",
        )
        Problem.OUT_OF_RANGE -> Text(
            "The watch is out of reach",
            "Bring the watch next to the phone and keep the screen on.",
            "Try again",
        )
        Problem.DISCONNECTED -> Text(
            "The connection dropped",
            "Keep the watch close to the phone. Nothing was lost; we pick up where we stopped.",
            "Reconnect",
        )
        Problem.WRONG_CODE -> Text(
            "That code didn't match",
            "The watch will show a new code. Type the new one.",
            "Try again",
        )
        /**
         * The 30-second figure lives only in this text; nothing here times a code.
         */
        Problem.CODE_EXPIRED -> Text(
            "The code expired",
            "Codes are valid for about 30 seconds. The watch will show a new one.",
            "Get a new code",
        )
        Problem.OTHER_PHONE -> Text(
            "This watch is paired to another phone",
            "Reset the watch (crown → Settings → Reset), then connect again.",
            "I reset it",
        )
        Problem.NOT_RESET -> Text(
            "The watch needs a reset first",
            "It still holds another pairing. On the watch: crown → Settings → Reset, then wait for the pairing screen.",
            "I reset it",
        )
        Problem.SETUP_FAILED -> Text(
            "One step didn't finish",
            "Keep the watch close. Retry continues from the step that failed.",
            "Retry",
        )
        Problem.MANUAL_UNPAIR -> Text(
            "One manual step",
            "Open Android Bluetooth settings, tap your watch, choose Forget, then come back. A new code will appear on the watch.",
            "Open Bluetooth settings",
        )
    }
}
