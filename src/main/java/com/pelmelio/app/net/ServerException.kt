package com.pelmelio.app.net

/** Server error carrying its HTTP code. */
class ServerException(val code: Int, message: String) : Exception(message)
