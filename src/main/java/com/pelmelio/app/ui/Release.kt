package com.pelmelio.app.ui

// In-app changelog entry.
data class Release(val build: Int, val date: String, val title: String, val items: List<String>)
