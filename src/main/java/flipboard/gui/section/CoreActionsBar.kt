/*
 * Hosts the composable core actions bar inside a classic View hierarchy. The layout flags live in
 * Compose state, so setting centerAllActions or isBackgroundAlwaysDark recomposes Content. The
 * experiment overrides are read again on every composition.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.AbstractComposeView
import app.experiments.ExperimentOverrides
import ui.SurfaceHost

/**
 * Flipboard core actions bar
 */
class CoreActionsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : AbstractComposeView(context, attrs, defStyle) {

    private val coreActionStatesState = mutableStateOf(CoreActionStates())
    /**
     * Callers get only a getter; inside this class the states start as a default
     * CoreActionStates().
     */
    val coreActionStates get() = coreActionStatesState.value

    /**
     * This is a plain property rather than Compose state. Content passes along the value current
     * at composition time, and assigning a new value does not by itself trigger recomposition.
     */
    var onCoreActionClick: ((CoreActionType, Boolean) -> Unit)? = null

    private val centerAllActionsState = mutableStateOf(false)
    var centerAllActions
        get() = centerAllActionsState.value
        set(value) {
            centerAllActionsState.value = value
        }

    private val backgroundAlwaysDarkState = mutableStateOf(false)
    var isBackgroundAlwaysDark
        get() = backgroundAlwaysDarkState.value
        set(value) {
            backgroundAlwaysDarkState.value = value
        }

    @Composable
    override fun Content() {
        SurfaceHost {
            CoreActionsBar(
                coreActionStates = coreActionStates,
                centerAllActions = centerAllActions,
                isCoreActionsMode3 = ExperimentOverrides.isCoreActionsMode3(),
                isBackgroundAlwaysDark = isBackgroundAlwaysDark,
                isCoreActionsMode6 = ExperimentOverrides.isCoreActionsMode6(),
                pushTitleStringRes = ExperimentOverrides.getCoreActionsTitleRes(),
                onCoreActionClick = onCoreActionClick,
            )
        }
    }
}
