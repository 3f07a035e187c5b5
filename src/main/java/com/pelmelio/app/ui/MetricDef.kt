package com.pelmelio.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.pelmelio.app.ui.theme.BrandColors

/**
 * convert receives the raw sample value plus the same flag passed to unit, so a conversion and its
 * unit label stay in step; default passes values through unchanged.
 */
private class MetricDef(
    val title: String,
    val icon: ImageVector,
    val color: (BrandColors) -> Color,
    val unit: (Boolean) -> String,
    val sources: List<String>,   // sample measure ids to read
    val sum: Boolean,            // daily sum vs average
    val topic: InfoTopic,
    // Raw sample value -> display value.
    val convert: (Double, Boolean) -> Double = { v, _ -> v },
    val decimals: Int = 0,       // fraction digits for the stat display
)
