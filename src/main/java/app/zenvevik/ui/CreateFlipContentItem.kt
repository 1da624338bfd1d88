/*
 * Renders one lazy-list entry for composing a post: an 8 dp top gap, then a full-width row with a
 * 40 dp avatar next to a mentions text field. The field's hint text is picked from the subtype of
 * linkTarget. The provider and the three callbacks from the constructor are passed straight to
 * TextFieldWithMentions, so this class keeps no state of its own and only forwards them.
 */
package app.zenvevik.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.appcompat.widget.AppCompatEditText
import avatar.Avatar
import app.feed.video.MentionState
import app.zenvevik.model.LinkTarget
import app.mentions.TextFieldWithMentions
import coil.ImageLoader
import app.resources.R
import app.textinput.InputConfig

internal class CreateFlipContentItem(
    private val accountName: String,
    private val accountPhoto: String,
    private val linkTarget: LinkTarget,
    private val mentionsState: ImageLoader,
    private val videoItemProvider: () -> MentionState?,
    private val onText: (String) -> Unit,
    private val onFlag: (Boolean) -> Unit,
    private val onWidget: (AppCompatEditText) -> Unit,
) {
    @Composable
    fun LazyItemScope.renderContent() {
        // One offset value sets the top spacer and both horizontal spacers, so changing it moves
        // all three gaps together; 8f becomes 8 dp through the Float.dp extension.
        val offset = 8f
        Spacer(Modifier.height(offset.dp))
        // Centering vertically keeps the 40 dp avatar aligned with the text field, whatever the
        // field's height.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text field's placeholder depends on the kind of link target.
            val stringResourceId = when (linkTarget) {
                is LinkTarget.Blank -> R.string.text_hint_plain
                is LinkTarget.PublisherArticleLink, is LinkTarget.DomainLink, is LinkTarget.Placeholder -> R.string.text_hint_link
                is LinkTarget.DrawableLink, is LinkTarget.Empty, is LinkTarget.Ignored -> R.string.text_hint_image
                else -> R.string.text_hint_default
            }
            // A photo that is empty or only whitespace, such as "  ", is turned into null, so
            // Avatar gets null instead of a blank string.
            Avatar(40.dp, accountName, accountPhoto.ifBlank { null })
            Spacer(Modifier.width(offset.dp))
            // The hint is resolved by stringResource during composition, so it follows the current
            // locale. Any LinkTarget subtype not named in the when, for example a CaptionedLink,
            // falls to text_hint_default. The callbacks are matched by parameter name: onText
            // becomes requestController, onFlag becomes collapseKeyboard and onWidget becomes
            // onTextChange.
            TextFieldWithMentions(
                modifier = Modifier.fillMaxWidth(),
                mentionsState = mentionsState,
                trackMentionsState = stringResource(stringResourceId),
                limit = 20,
                config = InputConfig.Defaults.create(),
                surfaceProvider = videoItemProvider,
                requestController = onText,
                collapseKeyboard = onFlag,
                onTextChange = onWidget,
            )
            Spacer(Modifier.width(offset.dp))
        }
    }
}
