// Stand-in for androidx.activity.compose (Google's Maven repository can't be reached here):
// setContent, BackHandler and rememberLauncherForActivityResult over the stand-in
// ComponentActivity.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** Keeps [content] on the activity, with LocalContext giving the activity, for the host to compose. */
@Suppress("UNUSED_PARAMETER")
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    // The parent is ignored and no view is set. The androidx setContent puts a ComposeView in the
    // window, composed under parent.
    this.content.value = { CompositionLocalProvider(LocalContext provides this) { content() } }
}

/** Takes the activity's Back while [enabled] and in composition. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val current = rememberUpdatedState(onBack)
    val callback = remember { ComponentActivity.BackCallback(enabled) { current.value() } }
    SideEffect { callback.enabled = enabled }
    DisposableEffect(activity) {
        activity.backCallbacks += callback
        onDispose { activity.backCallbacks -= callback }
    }
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: ActivityResultContract<I, O>,
    private val onResult: () -> (O) -> Unit,
) {
    /** Starts the request; its answer comes back through the activity to the callback. */
    @Suppress("UNCHECKED_CAST")
    fun launch(input: I) {
        if (contract is ActivityResultContracts.RequestMultiplePermissions) {
            activity.requestPermissions(input as Array<String>) { onResult()(it as O) }
        } else {
            activity.startForResult(contract.createIntent(activity, input)) { code, data -> onResult()(contract.parseResult(code, data)) }
        }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val current = rememberUpdatedState(onResult)
    return remember(contract) { ManagedActivityResultLauncher(activity, contract) { current.value } }
}
