package com.pelmelio.app.core

/** Connection state of the watch link. */
enum class LinkState { IDLE, SCANNING, CONNECTING, CONNECTED, BUSY }
