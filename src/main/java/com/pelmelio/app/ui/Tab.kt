/*
 * Lists the top-level tabs in their declared order. Each tab pairs a label with its icon.
 */
package com.pelmelio.app.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.pelmelio.app.ui.theme.BrandIcons

// Top-level tabs.
enum class Tab(val label: String, val icon: ImageVector) {
    TODAY("Today", BrandIcons.heart),
    SLEEP("Sleep", BrandIcons.sleep),
    ECG("ECG", BrandIcons.ecg),
    FAMILY("Family", BrandIcons.family),
    WATCH("Watch", BrandIcons.watch)
}
