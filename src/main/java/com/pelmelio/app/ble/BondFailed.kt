package com.pelmelio.app.ble

/** Pairing failed or was cancelled. */
class BondFailed : WatchException("bonding failed or was cancelled")
