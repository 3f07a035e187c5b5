// Stand-in for Compose's Android-only LocalContext (Compose runs here as its desktop artifacts):
// the Android Context that the composition belongs to, provided by setContent.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext not provided") }
