/*
 * Chooses the light or dark brand palette from the system night-mode flag, builds a Material 3
 * color scheme from a few of its entries, and loads the two font families from raw resources into
 * a Typography. PelmeLioTheme provides the palette through LocalBrand inside MaterialTheme.
 * Content can therefore read both MaterialTheme and LocalBrand, and both come from the same light
 * or dark choice.
 */
package com.pelmelio.app.ui.theme

import android.content.res.Configuration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.sp
import com.pelmelio.app.R

/** The app's palette: surfaces and text, one accent per kind of reading, and the alarm colours. */
@Immutable
data class BrandColors(
    val bg: Color, val surface: Color, val raised: Color, val line: Color,
    val text: Color, val soft: Color, val muted: Color,
    val pulse: Color, val move: Color, val calm: Color, val air: Color, val warm: Color, val night: Color,
    val alarm: Color, val alarmBg: Color, val onAccent: Color,
    val dark: Boolean,
)

/**
 * Palette used when the system is not in night mode. It is also the default of LocalBrand.
 */
private val Light = BrandColors(
    bg = Color(0xFFF6F4F1), surface = Color(0xFFFFFFFF), raised = Color(0xFFEFECE8), line = Color(0xFFE2DDD7),
    text = Color(0xFF1B1C1E), soft = Color(0xFF45474B), muted = Color(0xFF7A7C80),
    pulse = Color(0xFFD9344F), move = Color(0xFF2E9D5B), calm = Color(0xFF7A55C8), air = Color(0xFF1F86C7),
    warm = Color(0xFFE07B24), night = Color(0xFF3F51B5),
    alarm = Color(0xFFC62828), alarmBg = Color(0xFFFDE3E1), onAccent = Color(0xFFFFFFFF),
    dark = false,
)

/**
 * Palette used when the night-mode bits of the configuration say yes. onAccent here matches bg,
 * while Light uses white.
 */
private val Dark = BrandColors(
    bg = Color(0xFF101214), surface = Color(0xFF1A1D20), raised = Color(0xFF24282C), line = Color(0xFF30353A),
    text = Color(0xFFF1F2F3), soft = Color(0xFFC9CCD0), muted = Color(0xFF8E9399),
    pulse = Color(0xFFFF5A6E), move = Color(0xFF4CC47E), calm = Color(0xFFA88BF0), air = Color(0xFF4FB3F0),
    warm = Color(0xFFFFA35A), night = Color(0xFF8C9EFF),
    alarm = Color(0xFFFF6B6B), alarmBg = Color(0xFF4A1E1E), onAccent = Color(0xFF101214),
    dark = true,
)

/**
 * Static local whose default is Light, so a composable read outside PelmeLioTheme still gets a
 * palette, always the light one. Being static, a change of provided value recomposes everything
 * under the provider rather than tracking individual readers.
 */
val LocalBrand = staticCompositionLocalOf { Light }

/** Material 3 and [LocalBrand], light or dark as the system is, with the app's fonts. */
@Composable
fun PelmeLioTheme(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // Masks uiMode down to its night bits and compares them with UI_MODE_NIGHT_YES. Any other
    // value, including undefined, gives the light palette.
    val dark = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    // The same flag picks both the brand palette and the Material scheme below, so the two never
    // disagree.
    val b = if (dark) Dark else Light
    // Keyed on the context so the font files are read once per context rather than on every
    // recomposition.
    val type = remember(ctx) {
        // Reads the whole raw resource into memory and builds a single-font family from the bytes.
        // The name is the key given to Font.
        fun family(name: String, id: Int) = FontFamily(Font(name, ctx.resources.openRawResource(id).use { it.readBytes() }))
        val body = family("manrope", R.font.manrope)
        val display = family("sora", R.font.sora)
        // Only these five styles are set. Every other Typography slot keeps Material's default.
        Typography(
            headlineSmall = TextStyle(fontFamily = display, fontWeight = FontWeight.Bold, fontSize = 24.sp),
            titleMedium = TextStyle(fontFamily = display, fontWeight = FontWeight.SemiBold, fontSize = 17.sp),
            titleSmall = TextStyle(fontFamily = display, fontWeight = FontWeight.SemiBold, fontSize = 14.sp),
            bodyMedium = TextStyle(fontFamily = body, fontSize = 14.sp, lineHeight = 20.sp),
            bodySmall = TextStyle(fontFamily = body, fontSize = 12.sp, lineHeight = 16.sp),
        )
    }
    // Only primary, background, surface, onSurface and outlineVariant come from the palette.
    // primary is the pulse accent, and the rest of the scheme is Material's default for that mode.
    val scheme = if (dark) darkColorScheme(primary = b.pulse, background = b.bg, surface = b.surface, onSurface = b.text, outlineVariant = b.line)
    else lightColorScheme(primary = b.pulse, background = b.bg, surface = b.surface, onSurface = b.text, outlineVariant = b.line)
    MaterialTheme(colorScheme = scheme, typography = type) {
        // Providing the palette inside MaterialTheme means content sees the custom scheme,
        // typography and LocalBrand together.
        CompositionLocalProvider(LocalBrand provides b) { content() }
    }
}
