package app.zenvevik.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.zenvevik.R
import app.zenvevik.theme.TextStyles

/**
 * Header above one group of magazines in the magazine picker. The title is shown as given.
 */
@Composable
fun ShowMagazineHeader(title: String) {
    Spacer(modifier = Modifier.height(16.dp))
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
        color = colorResource(R.color.select_magazines_header_text),
        style = TextStyles.sectionHeaderStyle(),
    )
}
