/*
 * Plain Exception subclass that carries only a message, with no added state.
 */
package com.pelmelio.wpp

class WppFormatException(message: String) : Exception(message)
