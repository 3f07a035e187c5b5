/*
 * Lists the setup checklist rows with their labels; declaration order fixes entries order, and
 * PairState starts every row PENDING.
 */
package com.pelmelio.app.pair

/** The setup checklist rows, in order. */
enum class SetupItem(val label: String) {
    KEYS("Private keys created on this phone"),
    PROFILE("Profile, units and goals sent"),
    FEATURES("SpO2 and ECG unlocked"),
    TIME("Time synced"),
    FINISH("Setup finished on the watch"),
    VERIFY("Secure link confirmed"),
    SYNC("First sync"),
}
