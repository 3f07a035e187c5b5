/*
 * Picks the air color from a brand palette, exactly as AirColorMetric does.
 */
package com.pelmelio.app.ui

import androidx.compose.ui.graphics.Color
import com.pelmelio.app.ui.theme.BrandColors

object AirColorMetric2 : (BrandColors) -> Color /* metric accent */ { override fun invoke(palette: BrandColors): Color = palette.air }
