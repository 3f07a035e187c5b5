package com.pelmelio.app.data

/**
 * Defaults to phone-only, so no server is contacted until a mode is chosen.
 */
data class ServerConfig(
    val mode: ServerMode = ServerMode.PHONE_ONLY,
    val customUrl: String = "",
    val deviceToken: String = "",
) {
    /** Resolved base URL, or null when phone-only (or the custom URL is blank). */
    val baseUrl: String?
        get() = when (mode) {
            ServerMode.PHONE_ONLY -> null
            ServerMode.HOSTED -> HOSTED_URL
            ServerMode.CUSTOM -> customUrl.trimEnd('/').ifBlank { null }
        }

    companion object {
        const val HOSTED_URL = "https://hosted-server.example"
    }
}
