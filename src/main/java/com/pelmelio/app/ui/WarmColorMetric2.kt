/*
 * Picks the warm color from a brand palette, exactly as WarmColorMetric does.
 */
package com.pelmelio.app.ui

import androidx.compose.ui.graphics.Color
import com.pelmelio.app.ui.theme.BrandColors

object WarmColorMetric2 : (BrandColors) -> Color /* metric accent */ { override fun invoke(palette: BrandColors): Color = palette.warm }
