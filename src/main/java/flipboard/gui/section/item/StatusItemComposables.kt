/*
 * Holds prebuilt composable lambdas that each show one fixed string resource: five take a RowScope
 * receiver and use the theme's menuItem typography, and four are plain Text calls with default
 * styling.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import strings.R
import theme.AppTheme

object StatusItemComposables {

    /**
     * Because these are vals on an object, each lambda is created once and the same instance is
     * returned every time it is read.
     */
    val dropdownItemLambda1: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.status_dropdown_item_1), style = AppTheme.Typography.menuItem())
    }
    val dropdownItemLambda2: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.status_dropdown_item_2), style = AppTheme.Typography.menuItem())
    }
    val dropdownItemLambda3: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.status_dropdown_item_3), style = AppTheme.Typography.menuItem())
    }
    val dropdownItemLambda4: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.status_dropdown_item_4), style = AppTheme.Typography.menuItem())
    }
    val dropdownItemLambda5: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.status_dropdown_item_5), style = AppTheme.Typography.menuItem())
    }

    /**
     * Unlike the five above, these take no receiver and set no text style.
     */
    val lambda6: @Composable () -> Unit = {
        Text(stringResource(R.string.status_text_6))
    }
    val lambda7: @Composable () -> Unit = {
        Text(stringResource(R.string.status_text_7))
    }
    val lambda8: @Composable () -> Unit = {
        Text(stringResource(R.string.status_text_8))
    }
    val lambda9: @Composable () -> Unit = {
        Text(stringResource(R.string.status_text_9))
    }
}
