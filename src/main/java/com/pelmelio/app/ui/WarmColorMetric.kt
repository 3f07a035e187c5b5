/*
 * Picks the warm color from a brand palette, usable as a function value.
 */
package com.pelmelio.app.ui

import androidx.compose.ui.graphics.Color
import com.pelmelio.app.ui.theme.BrandColors

object WarmColorMetric : (BrandColors) -> Color /* metric accent */ { override fun invoke(palette: BrandColors): Color = palette.warm }
