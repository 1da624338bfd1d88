/*
 * Holds prebuilt composable lambdas for a magazine selection screen: a title text, a back-arrow
 * icon, and row content for a lazy list. The first two take no receiver, while the last four run
 * in LazyItemScope so they can be passed as list item content. Three of them read a section string
 * resource, uppercase it and hand it to ShowMagazineHeader. Each lambda is stored once in the
 * object, so the same instance is reused on every use.
 */
package app.zenvevik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import app.zenvevik.R
import app.zenvevik.theme.TextStyles

internal object SelectMagazinesScreenSingletons {
  internal val `lambda-1`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.select_magazines_title),
      style = TextStyle(
        fontSize = 14.sp,
        lineHeight = 20.sp
      )
    )
  }

  /**
   * The icon's content description reuses the screen title string, so accessibility services
   * announce the title for the arrow.
   */
  internal val `lambda-2`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.ArrowBack,
      contentDescription = stringResource(R.string.select_magazines_title),
      tint = colorResource(R.color.select_magazines_icon_tint)
    )
  }

  /**
   * The row fills the width and starts at the left edge, so the header text sits flush left and is
   * centered vertically.
   */
  internal val `lambda-3`: @Composable LazyItemScope.() -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        text = stringResource(R.string.select_magazines_header),
        color = colorResource(R.color.select_magazines_header_text),
        style = TextStyles.headerStyle()
      )
    }
  }

  /**
   * uppercase() ignores the device locale, so the section title converts the same way on every
   * device.
   */
  internal val `lambda-4`: @Composable LazyItemScope.() -> Unit = {
    val title = stringResource(R.string.select_magazines_top_section).uppercase()
    ShowMagazineHeader(title = title)
  }

  internal val `lambda-5`: @Composable LazyItemScope.() -> Unit = {
    val title = stringResource(R.string.select_magazines_middle_section).uppercase()
    ShowMagazineHeader(title = title)
  }

  internal val `lambda-6`: @Composable LazyItemScope.() -> Unit = {
    val title = stringResource(R.string.select_magazines_bottom_section).uppercase()
    ShowMagazineHeader(title = title)
  }
}
