/*
 * Renders one selectable mention row. It shows a 32dp avatar built from the display name and
 * avatar URL, then the display name in bold above the username prefixed with @. Tapping anywhere
 * on the row passes the mention to onMentionSelected.
 */
package app.mentions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.feed.video.Mention
import resources.R.color as ColorPalette
import avatar.Avatar

@Composable
fun MentionItem(
    modifier: Modifier,
    mention: Mention,
    onMentionSelected: (Mention) -> Unit,
    color: Color = colorResource(ColorPalette.MENTION_TEXT),
) {
    Box(
        modifier = modifier.clickable {
            onMentionSelected(mention)
        },
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Avatar(
                size = 32.dp,
                name = mention.displayName,
                url = mention.avatarUrl,
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(16.dp),
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.CenterVertically),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = mention.displayName,
                    modifier = Modifier,
                    color = color,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "@${mention.username}",
                    modifier = Modifier,
                    color = color,
                    fontWeight = FontWeight.Normal,
                )
            }
        }
    }
}
