package com.pelmelio.app.ui

// In-app feature walkthroughs: a title, short summary and step-by-step
// "how-to" the user follows in order.
// `enablesFeature`: the gated feature this tutorial relates to; `null` = none.
data class Tutorial(
    val id: String,
    val title: String,
    val summary: String,
    val steps: List<String>,
    val enablesFeature: String? = null,
)
