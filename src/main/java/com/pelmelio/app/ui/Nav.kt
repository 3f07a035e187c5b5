package com.pelmelio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

// Generic in-app navigation stack + tab bus, so any screen (e.g. an ECG reading)
// can push a route without each tab re-stating it.
class Nav {
    val stack = mutableStateListOf<Route>()
    var info by mutableStateOf<InfoTopic?>(null)
    /**
     * Defaults to a no-op until a host assigns it, so early calls are silently dropped.
     */
    var goTab: (Tab) -> Unit = {}
    fun open(r: Route) { stack.add(r) }
    /**
     * Popping an empty stack is a no-op, so back() can be called freely; the top entry is the last
     * element added.
     */
    fun back() { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
}

val LocalNav = staticCompositionLocalOf { Nav() }
