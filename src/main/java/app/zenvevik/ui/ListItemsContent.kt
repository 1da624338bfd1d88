/*
 * Renders the mention at a given index as a MentionItem and passes the shared onClick through
 * unchanged.
 */
package app.zenvevik.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.feed.video.Mention
import app.mentions.MentionItem

class ListItemsContent(
    private val items: List<Mention>,
    private val onClick: (Mention) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws.
        val mentionItem = items.get(index)
        MentionItem(Modifier, mentionItem, onClick)
    }
}
