/*
 * Lays out the core actions bar as a full-width column: an optional title row, then the button row
 * drawn by renderActionsBar. The bar's flags are renamed on the way: mode 3 becomes compact mode,
 * centerAllActions becomes horizontal centring, and the dark-background flag becomes
 * tintSelectedIcon.
 */
package flipboard.gui.section

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The core actions bar of an item (like, comment, flip, share), as the [CoreActionsBar] view
 * shows it.
 *
 * Mode 3 of the core actions experiment packs the buttons together at the start; mode 6 puts
 * the [pushTitleStringRes] title above them. On an always-dark background the icons and counts
 * use the alternate tint so they stay readable.
 */
@Composable
fun CoreActionsBar(
    coreActionStates: CoreActionStates,
    centerAllActions: Boolean,
    isCoreActionsMode3: Boolean,
    isBackgroundAlwaysDark: Boolean,
    isCoreActionsMode6: Boolean,
    @StringRes pushTitleStringRes: Int,
    onCoreActionClick: ((CoreActionType, Boolean) -> Unit)?,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The title appears only in mode 6, and it sits above the buttons because Column stacks
        // its children vertically.
        if (isCoreActionsMode6) {
            Text(
                text = stringResource(id = pushTitleStringRes),
                style = MaterialTheme.typography.subtitle2,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        // A null onCoreActionClick is passed straight through as onClick.
        renderActionsBar(
            coreActionStates = coreActionStates,
            isCompactMode = isCoreActionsMode3,
            centerAllActionsHorizontally = centerAllActions,
            tintSelectedIcon = isBackgroundAlwaysDark,
            onClick = onCoreActionClick,
        )
    }
}
