/*
 * Small Compose building blocks that the screens assemble: cards, headings, labels, values,
 * buttons, rows, a pager and a line chart. Most read their colours from LocalBrand during
 * composition, so they must run under a theme that provides it. Several build on one another.
 * MetricTile and SettingsGroup are OCards, InfoDot is a RoundIcon, and SettingRow and ToggleRow
 * share one private row layout that differs only in its trailing slot and click handling.
 * BrandChart is the only one that computes anything: it scales its points into its canvas, with a
 * reference line that takes part in the scaling.
 */
package com.pelmelio.app.ui.kit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand

/** A rounded card on the surface colour; clickable when [onClick] is given. */
@Composable
fun OCard(modifier: Modifier = Modifier, padding: Dp = 16.dp, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    val b = LocalBrand.current
    // Modifier order matters here. Clip comes before background, so the colour gets rounded
    // corners. The clickable sits inside the clip, so its ripple is rounded too. Padding comes
    // last, so the touch area covers the whole card rather than only its content.
    Column(
        modifier.clip(RoundedCornerShape(20.dp)).background(b.surface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(padding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * A large bold title that takes all free width, so the optional trailing content is pushed to the
 * right end.
 */
@Composable
fun ScreenTitle(title: String, trailing: (@Composable () -> Unit)? = null) {
    val b = LocalBrand.current
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = b.text, fontSize = 28.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        trailing?.invoke()
    }
}

/**
 * Headings are shown upper-cased whatever case the caller passes.
 */
@Composable
fun SectionHeading(text: String) {
    Text(text.uppercase(), color = LocalBrand.current.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp, modifier = Modifier.padding(top = 8.dp, start = 4.dp))
}

/** A round icon button. */
@Composable
fun RoundIcon(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    val b = LocalBrand.current
    // The 40 dp circle comes from clip and background on the IconButton itself; the icon inside is
    // half that size.
    IconButton(onClick, Modifier.size(40.dp).clip(CircleShape).background(b.raised)) {
        Icon(icon, contentDescription, Modifier.size(20.dp), tint = b.soft)
    }
}

/** The small ⓘ that opens an explanation. */
@Composable
fun InfoDot(onClick: () -> Unit) = RoundIcon(BrandIcons.info, "About", onClick)

/**
 * Lays out an icon, then a label that takes the remaining width, then optional trailing text and
 * an info dot. With accent set, the label uses the icon's colour instead of the soft text colour.
 */
@Composable
fun MetricLabel(icon: ImageVector, label: String, color: Color, onInfo: (() -> Unit)? = null, trailing: String? = null, accent: Boolean = false) {
    val b = LocalBrand.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = color)
        Spacer(Modifier.width(8.dp))
        Text(label, color = if (accent) color else b.soft, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        trailing?.let { Text(it, color = b.muted, fontSize = 12.sp) }
        onInfo?.let { Spacer(Modifier.width(6.dp)); InfoDot(it) }
    }
}

/**
 * The unit's font size and bottom padding scale with the value's size, so the unit sits low beside
 * the figure. For size 44, the unit is about 16.9 sp (44 / 2.6) with 5 dp of padding (integer 44 /
 * 8).
 */
@Composable
fun BigValue(value: String, unit: String, size: Int = 34) {
    val b = LocalBrand.current
    Row(verticalAlignment = Alignment.Bottom) {
        Text(value, color = b.text, fontSize = size.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(4.dp))
        Text(unit, color = b.muted, fontSize = (size / 2.6).sp, modifier = Modifier.padding(bottom = (size / 8).dp))
    }
}

/**
 * The value comes first and the label is placed below it.
 */
@Composable
fun Stat(label: String, value: String, modifier: Modifier = Modifier) {
    val b = LocalBrand.current
    Column(modifier) {
        Text(value, color = b.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(label, color = b.muted, fontSize = 12.sp)
    }
}

/** A filled bar for [fraction] of the width. */
@Composable
fun Bar(fraction: Float, color: Color, height: Dp) {
    val b = LocalBrand.current
    Box(Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(height / 2)).background(b.raised)) {
        // The fraction is clamped to 0..1, so a negative value draws an empty track and anything
        // above 1 draws a full one. The outer clip rounds both the track and the fill with half
        // the height.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(height).background(color))
    }
}

/** A tile of one reading; tiles in a [TileRow] share the width. */
@Composable
fun MetricTile(icon: ImageVector, title: String, color: Color, value: String, unit: String, sub: String? = null,
               modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    val b = LocalBrand.current
    // Every tile is at least 120 dp tall, whether or not it has a sub line.
    OCard(modifier.heightIn(min = 120.dp), padding = 14.dp, onClick = onClick) {
        MetricLabel(icon, title, color)
        BigValue(value, unit, 26)
        sub?.let { Text(it, color = b.muted, fontSize = 12.sp) }
    }
}

@Composable
fun TileRow(content: @Composable RowScope.() -> Unit) =
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), content = content)

/**
 * The default tint reads LocalBrand while the parameter defaults are evaluated, which works
 * because the function is composable.
 */
@Composable
fun EmptyState(icon: ImageVector, title: String, text: String, tint: Color = LocalBrand.current.muted) {
    val b = LocalBrand.current
    OCard(Modifier.fillMaxWidth(), padding = 24.dp) {
        Icon(icon, null, Modifier.size(36.dp), tint = tint)
        Text(title, color = b.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(text, color = b.muted, fontSize = 14.sp)
    }
}

/**
 * Only the action TextButton responds to taps; the rest of the banner is not clickable.
 */
@Composable
fun Banner(icon: ImageVector, title: String, text: String, color: Color, onClick: () -> Unit, action: String) {
    val b = LocalBrand.current
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(b.surface).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = color)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = b.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(text, color = b.soft, fontSize = 12.sp)
        }
        TextButton(onClick) { Text(action, color = color, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Colours come from the brand rather than the Material theme. The 48 dp minimum height is added
 * after the caller's modifier. A null icon draws the text alone.
 */
@Composable
fun PrimaryButton(text: String, icon: ImageVector?, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val b = LocalBrand.current
    Button(onClick, modifier.heightIn(min = 48.dp), enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = b.pulse, contentColor = b.onAccent)) {
        icon?.let { Icon(it, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)) }
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/** One choice of several, as a row of pills. */
@Composable
fun Segmented(options: List<String>, selected: Int, modifier: Modifier = Modifier, onChange: (Int) -> Unit) {
    // Each option gets an equal weight. The selected one is drawn on the surface colour inside the
    // raised track. An index that matches no option highlights nothing, and a tap reports only the
    // tapped index to onChange.
    val b = LocalBrand.current
    Row(modifier.clip(RoundedCornerShape(14.dp)).background(b.raised).padding(3.dp)) {
        options.forEachIndexed { i, o ->
            Box(Modifier.weight(1f).clip(RoundedCornerShape(11.dp)).background(if (i == selected) b.surface else Color.Transparent)
                .clickable(role = Role.Tab) { onChange(i) }.padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                Text(o, color = if (i == selected) b.text else b.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** A group of setting rows on one card. */
@Composable
fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) = OCard(Modifier.fillMaxWidth(), padding = 4.dp, content = content)

/**
 * The horizontal padding is applied before the height, so it insets the 1 dp line by 12 dp on each
 * side.
 */
@Composable
fun Divider() = Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(1.dp).background(LocalBrand.current.line))

/**
 * The caller's modifier, clickable or plain, comes before the size and padding, so a click covers
 * the whole row of at least 56 dp, padding included.
 */
@Composable
private fun RowBase(icon: ImageVector, title: String, subtitle: String?, color: Color, titleColor: Color, modifier: Modifier,
                    trailing: @Composable () -> Unit) {
    val b = LocalBrand.current
    Row(modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = color)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            subtitle?.let { Text(it, color = b.muted, fontSize = 12.sp) }
        }
        trailing()
    }
}

/** A settings row; [danger] shows the title in the alarm colour. */
@Composable
fun SettingRow(icon: ImageVector, title: String, subtitle: String? = null, color: Color = LocalBrand.current.soft,
               danger: Boolean = false, onClick: (() -> Unit)? = null) {
    val b = LocalBrand.current
    RowBase(icon, title, subtitle, color, if (danger) b.alarm else b.text,
        if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier) {
        // The chevron appears only on clickable rows; a row without onClick has an empty trailing
        // slot.
        if (onClick != null) Text("›", color = b.muted, fontSize = 20.sp)
    }
}

/** A row with a switch; tapping anywhere on the row toggles it. */
@Composable
fun ToggleRow(icon: ImageVector, title: String, subtitle: String?, checked: Boolean, color: Color = LocalBrand.current.pulse,
              onCheckedChange: (Boolean) -> Unit) {
    val b = LocalBrand.current
    // A tap on the row passes the negation of checked, and the Switch calls onCheckedChange
    // directly, so both paths reach one callback. The caller owns the state and must feed the new
    // value back as checked.
    RowBase(icon, title, subtitle, color, b.text, Modifier.clickable(role = Role.Switch) { onCheckedChange(!checked) }) {
        Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = color))
    }
}

/** Back and forth between days (or nights), with the current one in the middle. */
@Composable
fun DayPager(label: String, sub: String, canBack: Boolean, onBack: () -> Unit, onForward: () -> Unit) {
    val b = LocalBrand.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The earlier button is disabled and greyed when canBack is false. The later button is
        // always enabled, so any limit in that direction is up to onForward.
        TextButton(onBack, enabled = canBack) { Text("‹ Earlier", color = if (canBack) b.pulse else b.line) }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, color = b.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(sub, color = b.muted, fontSize = 12.sp)
        }
        TextButton(onForward) { Text("Later ›", color = b.pulse) }
    }
}

/**
 * A line chart of (epoch seconds, value) points with its latest value labelled; [reference],
 * when given, is drawn as a dashed line.
 */
@Composable
fun BrandChart(points: List<Pair<Long, Double>>, color: Color, reference: Double? = null, height: Dp = 160.dp,
               yMin: Double? = null, yMax: Double? = null, zeroBased: Boolean = false, format: (Double) -> String = { "%.0f".format(it) }) {
    val b = LocalBrand.current
    // An empty list shows a message and returns early, so the min, max, first and last calls below
    // never see an empty list.
    if (points.isEmpty()) {
        Text("No data in this range", color = b.muted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 12.dp))
        return
    }
    // The reference joins the values used for scaling, so it always lies inside the drawn range.
    // For example, points from 70 to 72 with a reference of 65 give a range of 65 to 72.
    val ys = points.map { it.second } + listOfNotNull(reference)
    // A given yMin wins over zeroBased, which in turn wins over the lowest value.
    val lo = yMin ?: if (zeroBased) 0.0 else ys.min()
    // A flat series, or a yMax at or below lo, would make hi - lo zero or negative in y(), so the
    // top is raised to lo + 1. Points all at 70 give a range of 70 to 71.
    val hi = (yMax ?: ys.max()).let { if (it <= lo) lo + 1 else it }
    val x0 = points.first().first
    // The span is at least one second, so points that share one timestamp don't divide by zero.
    // The first and last points set the ends of the x axis, so points are expected in ascending
    // time.
    val span = (points.last().first - x0).coerceAtLeast(1).toFloat()
    Column {
        // The header shows the y range on the left and the last point's value, in the line colour,
        // on the right.
        Row { Text("${format(lo)}–${format(hi)}", color = b.muted, fontSize = 11.sp, modifier = Modifier.weight(1f))
            Text(format(points.last().second), color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        Canvas(Modifier.fillMaxWidth().height(height).padding(vertical = 6.dp)) {
            // A single point is placed at the middle of the width instead of at the left edge.
            fun x(t: Long) = if (points.size == 1) size.width / 2 else (t - x0) / span * size.width
            // Maps lo..hi to the bottom..top of the canvas and clamps the result, so values
            // outside a fixed yMin or yMax sit on the edge. With lo 60 and hi 80, a value of 70
            // lands at half height.
            fun y(v: Double) = size.height - ((v - lo) / (hi - lo)).toFloat().coerceIn(0f, 1f) * size.height
            // The dashed reference is drawn first, so the data line and dots paint over it.
            reference?.let { drawLine(b.muted, Offset(0f, y(it)), Offset(size.width, y(it)), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f))) }
            val path = Path()
            points.forEachIndexed { i, (t, v) -> if (i == 0) path.moveTo(x(t), y(v)) else path.lineTo(x(t), y(v)) }
            drawPath(path, color, style = Stroke(width = 3f))
            // A dot is drawn at every point. This is also what makes a single-point series
            // visible, since its path has no segment.
            points.forEach { (t, v) -> drawCircle(color, 4f, Offset(x(t), y(v))) }
        }
    }
}
