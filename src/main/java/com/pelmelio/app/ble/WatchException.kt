/*
 * Base error for watch connection failures, carrying a readable message.
 */
package com.pelmelio.app.ble

open class WatchException(message: String) : Exception(message)
