/*
 * Draws the top bar shared by sub-screens as one row: a back control that calls back() on the
 * navigator from LocalNav, the tinted screen icon, the bold title and an optional trailing slot.
 * Colours come from LocalBrand, and the icon tint defaults to the brand's pulse colour.
 */
package com.pelmelio.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.ui.theme.LocalBrand

/** The header of every pushed sub-screen: Back to the parent, the screen's icon and title. */
@Composable
fun DetailHeader(title: String, icon: ImageVector, color: Color = LocalBrand.current.pulse, trailing: (@Composable () -> Unit)? = null) {
    val b = LocalBrand.current
    val nav = LocalNav.current
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Back is a text glyph in an IconButton, coloured like the title.
        IconButton(onClick = { nav.back() }) { Text("‹", color = b.text, fontSize = 28.sp) }
        Icon(icon, null, Modifier.size(22.dp), tint = color)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the title all leftover width, which pushes the trailing content to the
        // right edge.
        Text(title, color = b.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        trailing?.invoke()
    }
}
