/*
 * Selects which base URL ServerConfig resolves: none, hosted, or custom.
 */
package com.pelmelio.app.data

enum class ServerMode { PHONE_ONLY, HOSTED, CUSTOM }
