/*
 * Holds replaceable Compose lambdas: a 16 dp spacer for lazy lists and two text slots that both
 * show the magazine_info_button string. Because each is a var, a caller can swap any of them
 * before the dialog composes.
 */
package flipboard.gui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import design.R

// Composable lambdas shared by the magazine info dialog
object MagazineInfoDialogComposables {

    var spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    var primaryText: @Composable () -> Unit = {
        Text(stringResource(R.string.magazine_info_button))
    }

    var secondaryText: @Composable () -> Unit = {
        Text(stringResource(R.string.magazine_info_button))
    }
}
