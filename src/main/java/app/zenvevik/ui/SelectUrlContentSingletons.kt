/*
 * Holds one stored composable that shows the URL content title as 16sp text with a 20sp line
 * height, kept in an object so that one lambda instance is reused.
 */
package app.zenvevik.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import app.zenvevik.R

internal object SelectUrlContentSingletons {
  internal val `lambda-1`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.select_url_content_title),
      style = TextStyle(
        fontSize = 16.sp,
        lineHeight = 20.sp
      )
    )
  }
}
