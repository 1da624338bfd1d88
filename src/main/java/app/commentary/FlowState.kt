/*
 * Makes a flow that is collected only while the lifecycle is at least STARTED.
 */
package app.commentary

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.Flow

@Composable
fun <T> rememberFlow(flow: Flow<T>, lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current): Flow<T> {
    // Keyed on both arguments, so a new flow or owner rebuilds the wrapper.
    return remember(flow, lifecycleOwner) {
        flow.flowWithLifecycle(lifecycleOwner.lifecycle, Lifecycle.State.STARTED)
    }
}
