/*
 * Holds fixed composable lambdas, each drawing one Text with a localized commentary label. Four
 * distinct labels are used, and the common dialog label appears in three of the seven lambdas.
 */
package app.commentary

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.R

object CommentaryComposeSingletons {
    val lambda_1: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.commentary_common_dialog_label))
    }
    val lambda_2: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.commentary_first_dialog_label))
    }
    val lambda_3: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.commentary_sheet_label))
    }
    /**
     * Shows the same label as lambda_1 and lambda_6, but it is a separate lambda instance.
     */
    val lambda_4: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.commentary_common_dialog_label))
    }
    val lambda_5: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.commentary_second_dialog_label))
    }
    val lambda_6: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.commentary_common_dialog_label))
    }
    val lambda_7: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.commentary_third_dialog_label))
    }
}
