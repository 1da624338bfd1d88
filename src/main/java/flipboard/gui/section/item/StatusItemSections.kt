/*
 * Compose pieces of a status item: the re-flip line, the first comments and the author header.
 * None of them keeps data of its own. Each gets the commentary and strings it shows and reports
 * every tap through a callback, and the only state held is whether the options menus are open.
 * CommentLine and CommentsSection share CommentaryText for text with mentions. The comment rows
 * and AuthorHeader compare author ids with currentUserId to decide which menus and buttons the
 * user sees.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zenvevik.theme.TextStyles
import avatar.Avatar
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import core.R
import mention.Mention
import mention.MentionedText
import mention.authorLink
import richtext.MentionText

/**
 * The line above a re-flipped item: who flipped it into the section [link] leads to (a tap on the
 * name calls [onAuthorClick], on the section [onMagazineClick]), and what they said about it, with
 * its mentions ([onMentionClick]). A tap elsewhere calls [onClick].
 */
@Composable
fun CommentLine(
    commentary: Commentary,
    link: ValidSectionLink,
    onClick: () -> Unit,
    onMentionClick: (Mention) -> Unit,
    onMagazineClick: () -> Unit,
    onAuthorClick: () -> Unit,
) {
    // The name prefers the display name, then the username.
    val authorName = commentary.authorDisplayName ?: commentary.authorUsername ?: ""
    // The whole line is tappable. The avatar, the name and the section text have their own
    // handlers, which take the tap inside their own area.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 32.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar and the name both call onAuthorClick, so the small avatar and the text
            // lead to the same place.
            Avatar(size = 24.dp, name = authorName, imageUrl = commentary.authorImage?.url, onClick = onAuthorClick)
            Spacer(Modifier.width(8.dp))
            Text(
                text = authorName,
                modifier = Modifier.clickable { onAuthorClick() },
                color = colorResource(R.color.text_primary),
                style = TextStyles.Body.bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(4.dp))
            // Weight 1 gives the section text the width left after the avatar and name, so a long
            // title is cut with an ellipsis instead of widening the row. It uses the link's title,
            // else its name.
            Text(
                text = stringResource(res.R.string.flipped_into_format, link.title ?: link.name ?: ""),
                modifier = Modifier
                    .weight(1f)
                    .clickable { onMagazineClick() },
                color = colorResource(R.color.text_secondary),
                style = TextStyles.Body.regular,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The text and its spacer appear only when there is text.
        if (!commentary.text.isNullOrEmpty()) {
            Spacer(Modifier.height(8.dp))
            CommentaryText(commentary, onMentionClick, onClick)
        }
    }
}

/**
 * The text of [commentary] in at most three lines, its mentions shown as links ([onMentionClick]);
 * a tap elsewhere on it calls [onClick].
 */
@Composable
private fun CommentaryText(commentary: Commentary, onMentionClick: (Mention) -> Unit, onClick: () -> Unit) {
    // Parsing the mentions is kept across recompositions and is redone only when the commentary
    // changes.
    val mentionedText = remember(commentary) { MentionedText.fromCommentary(commentary) }
    // Shown in at most three lines. A tap on the overflow of a longer text also calls onClick, so
    // both taps lead to the same place.
    MentionText(
        mentionedText,
        Modifier.fillMaxWidth(),
        TextStyles.Body.regular,
        colorResource(R.color.text_primary),
        maxLines = 3,
        onMentionClick = onMentionClick,
        linkColor = colorResource(R.color.comment_link),
        mentionStyle = TextStyles.Body.bold,
        onClick = onClick,
        onOverflowClick = onClick,
    )
}

/**
 * The first comments on an item (at most three), each with its author (a tap opens their profile
 * through [onProfileClick]), its text with mentions ([onMentionClick]) and a menu with the
 * comment's options ([onOptionsClick]) and a mention of its author ([onMentionUser]). A tap on a
 * comment's text calls [onClick]. The user's own comments ([currentUserId]) offer no options.
 */
@Composable
fun CommentsSection(
    comments: List<Commentary>,
    currentUserId: String,
    onMentionClick: (Commentary, Mention) -> Unit,
    onOptionsClick: (Commentary) -> Unit,
    onMentionUser: (Commentary) -> Unit,
    onProfileClick: (Commentary) -> Unit,
    onClick: () -> Unit,
) {
    // Fixed space goes before and after the list, and an empty list still draws both spacers.
    Spacer(Modifier.height(16.dp))
    // Only the first three comments are drawn, in list order; any others are not shown here.
    comments.take(3).forEach { comment ->
        val authorName = comment.authorDisplayName ?: comment.authorUsername ?: ""
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The avatar and the name both open the profile of that comment's author.
            Avatar(size = 28.dp, name = authorName, imageUrl = comment.authorImage?.url, onClick = { onProfileClick(comment) })
            Spacer(Modifier.width(8.dp))
            // Weight 1 gives the name and text the width left beside the avatar and the menu
            // button.
            Column(Modifier.weight(1f)) {
                Text(
                    text = authorName,
                    modifier = Modifier.clickable { onProfileClick(comment) },
                    color = colorResource(R.color.text_primary),
                    style = TextStyles.Body.bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Wraps the mention callback so the caller learns which comment the mention came
                // from.
                CommentaryText(comment, { mention -> onMentionClick(comment, mention) }, onClick)
            }
            // The menu appears only for comments by other users, so a row for the user's own
            // comment has no menu button.
            if (comment.authorId != currentUserId) {
                CommentMenu(
                    onMention = { onMentionUser(comment) },
                    onOptions = { onOptionsClick(comment) },
                )
            }
        }
    }
    Spacer(Modifier.height(8.dp))
}

/**
 * The overflow menu of one comment: mention its author, or open the comment's options through the
 * report entry.
 */
@Composable
private fun CommentMenu(onMention: () -> Unit, onOptions: () -> Unit) {
    // Each menu keeps its own open state, which starts closed and is remembered across
    // recompositions.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = null, tint = colorResource(R.color.text_secondary))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each entry closes the menu before calling its handler, so the menu is closed
            // whatever the handler does.
            DropdownMenuItem(onClick = {
                expanded = false
                onMention()
            }) { Text(stringResource(res.R.string.comment_option_mention)) }
            DropdownMenuItem(onClick = {
                expanded = false
                onOptions()
            }) { Text(stringResource(res.R.string.comment_option_report)) }
        }
    }
}

/**
 * The author of a status item: avatar, name and when it was posted ([authorPostDate]). A tap on
 * them opens the author's section ([onSectionOpen], else their profile through [onProfileOpen]).
 * With [showFollow] (the author isn't the section shown, nor the user [currentUserId]) a button
 * offers the author's options ([onFollowToggle]); the menu mentions the author
 * ([onMentionClicked]) or shares the item ([onDetails]).
 */
@Composable
fun AuthorHeader(
    commentary: Commentary?,
    currentUserId: String,
    authorAvatarUrl: String?,
    authorDisplayName: String,
    authorPostDate: String,
    showFollow: Boolean,
    onSectionOpen: (ValidSectionLink) -> Unit,
    onFollowToggle: (Commentary) -> Unit,
    onMentionClicked: (Commentary) -> Unit,
    onProfileOpen: (Commentary) -> Unit,
    onDetails: () -> Unit,
) {
    // A tap opens the author's section if the links hold an author link, else the author's
    // profile. With no commentary, a tap does nothing.
    val openAuthor: () -> Unit = {
        val link = commentary?.links?.authorLink()
        when {
            link != null -> onSectionOpen(link)
            commentary != null -> onProfileOpen(commentary)
        }
    }
    // Whether the header menu is open; it starts closed.
    var menuExpanded by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty avatar URL is passed on as null, as if there were none.
        Avatar(size = 40.dp, name = authorDisplayName, imageUrl = authorAvatarUrl?.takeIf { it.isNotEmpty() }, onClick = openAuthor)
        Spacer(Modifier.width(12.dp))
        // The name and date form one tap area that opens the author, just like the avatar.
        Column(
            Modifier
                .weight(1f)
                .clickable { openAuthor() }
        ) {
            Text(
                text = authorDisplayName,
                color = colorResource(R.color.text_primary),
                style = TextStyles.Body.bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The date line is left out when the string is empty.
            if (authorPostDate.isNotEmpty()) {
                Text(
                    text = authorPostDate,
                    color = colorResource(R.color.text_secondary),
                    style = TextStyles.Body.small,
                    maxLines = 1,
                )
            }
        }
        // The follow button needs showFollow, a commentary and an author other than the user;
        // showFollow alone is not enough.
        if (showFollow && commentary != null && commentary.authorId != currentUserId) {
            OutlinedButton(onClick = { onFollowToggle(commentary) }) {
                Text(stringResource(res.R.string.follow_button))
            }
        }
        Box {
            IconButton(onClick = { menuExpanded = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = null, tint = colorResource(R.color.text_secondary))
            }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // The mention entry is offered only for another user's item. The share entry is
                // always in the menu, even without a commentary.
                if (commentary != null && commentary.authorId != currentUserId) {
                    DropdownMenuItem(onClick = {
                        menuExpanded = false
                        onMentionClicked(commentary)
                    }) { Text(stringResource(res.R.string.comment_option_mention)) }
                }
                DropdownMenuItem(onClick = {
                    menuExpanded = false
                    onDetails()
                }) { Text(stringResource(res.R.string.share)) }
            }
        }
    }
}
