/*
 * Picks the move color from a brand palette, exactly as MoveColorMetric does.
 */
package com.pelmelio.app.ui

import androidx.compose.ui.graphics.Color
import com.pelmelio.app.ui.theme.BrandColors

object MoveColorMetric2 : (BrandColors) -> Color /* metric accent */ { override fun invoke(palette: BrandColors): Color = palette.move }
