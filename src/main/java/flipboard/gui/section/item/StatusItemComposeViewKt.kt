/*
 * Compose building blocks for a status item screen. TopBar shows the commentary text, its author
 * and a section link. AuthorBar shows an author row with a section link or subtitle.
 * CommentsSection stacks one full comment over fading chips. ActionBarSection wraps the core
 * actions bar. These composables hold no shared state: every user action goes out through the
 * lambdas the caller passes in. The only state lives inside CommentDropDownMenu, where remembered
 * flags control whether the overflow menu is open and which confirmation dialog shows.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Surface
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.section.ActionStates
import flipboard.gui.section.CoreActionType
import flipboard.gui.section.CoreActionsBar2
import ui.util.AnnotatedStrings
import ui.util.ClipboardUtil
import app.experiments.ExperimentOverrides
import app.mentions.TextWithMentions
import avatar.Avatar
import app.zenvevik.buttons.RoundIconButton
import core.R
import dialogs.ConfirmationDialog
import richtext.MentionText
import links.ProfileLink
import links.primarySectionLink
import main.R as MainR
import app.zenvevik.theme.TextStyles

/**
 * Header block, 16dp top and bottom padding. The optional commentary text sits above a row with
 * the avatar, the author name and the section link. Each tap target forwards to one of the given
 * callbacks and handles nothing here.
 */
@Composable
private fun TopBar(commentary: Commentary, sectionLink: ValidSectionLink, onBack: () -> Unit, onClose: (ProfileLink) -> Unit, onShare: () -> Unit, onMore: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.top_bar_background)).padding(horizontal = 16.dp)) {
        Spacer(modifier = Modifier.height(16.dp))
        // A null text counts as empty, so the text block and its 12dp spacer are both skipped and
        // the author row moves straight under the top spacer.
        val text = commentary.text ?: ""
        if (text.isNotEmpty()) {
            // remember has no key, so the MentionText is built on the first composition at this
            // position and reused on every recomposition after that.
            val mentionText = remember { MentionText.from(commentary) }
            // Tapping a mention passes its ProfileLink to onClose, and tapping plain text calls
            // onBack. The text shows at most four lines but can be expanded.
            TextWithMentions(
                text = mentionText,
                modifier = Modifier.fillMaxWidth(),
                style = TextStyles.Body.regular,
                color = colorResource(R.color.text_primary),
                maxLines = 4,
                onLinkClick = onClose,
                linkColor = colorResource(R.color.top_bar_link),
                expandable = true,
                onTextClick = onBack
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // A missing display name becomes an empty string for both the avatar and the name text
            // below, and a missing image gives a null URL.
            Avatar(size = 40.dp, name = commentary.authorDisplayName ?: "", imageUrl = commentary.authorImage?.url, placeholderColor = colorResource(R.color.avatar_placeholder))
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(text = commentary.authorDisplayName ?: "", modifier = Modifier.clickable { onShare() }, color = colorResource(R.color.text_primary), maxLines = 1, style = TextStyles.Body.bold)
                val linkTitle = sectionLink.title
                // The section line is drawn only when the link has a title. With a null title the
                // column holds just the author name.
                if (linkTitle != null) {
                    val linkText = stringResource(MainR.string.section_link_format, linkTitle)
                    // Highlight the section title inside the formatted text
                    val start = linkText.indexOf(linkTitle)
                    val annotated = AnnotatedString(
                        linkText,
                        listOf(AnnotatedString.Range(SpanStyle(color = colorResource(R.color.text_primary)), start, linkTitle.length + start))
                    )
                    Text(text = annotated, modifier = Modifier.clickable { onMore() }, color = colorResource(R.color.text_secondary), maxLines = 1, style = TextStyles.Body.bold)
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * Author row with a 44dp avatar, the name, and either a section link or a subtitle. An overflow
 * menu appears when a commentary is present. The commentary may be null, and then the row shows
 * only the avatar, name and subtitle.
 */
@Composable
private fun AuthorBar(commentary: Commentary?, currentUserId: String, imageUrl: String, authorName: String, subtitle: String, showSectionLink: Boolean, onAuthorLink: (ValidSectionLink) -> Unit, onAuthorClick: (Commentary) -> Unit, onAuthorLabel: (Commentary) -> Unit, onAuthorOther: (Commentary) -> Unit, onBack: (() -> Unit)?) {
    // Shared by the avatar and the name so both taps act the same. It picks the first section link
    // flagged isAuthor and does nothing when the commentary, its links or such a link are missing.
    fun triggerAuthorLinkSelected() {
        val link = commentary?.sectionLinks?.firstOrNull { it.isAuthor }
        if (link != null) {
            onAuthorLink(link)
        }
    }

    Row(modifier = Modifier.padding(horizontal = 32.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(size = 44.dp, name = authorName, imageUrl = imageUrl, placeholderColor = colorResource(R.color.avatar_placeholder), onClick = ::triggerAuthorLinkSelected)
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) lets the name column take the width left over, which keeps the menu button
        // pinned at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            ClickableText(
                text = AnnotatedString(authorName),
                style = TextStyles.Body.regular.copy(color = colorResource(R.color.text_primary)),
                maxLines = 1,
                onClick = { triggerAuthorLinkSelected() }
            )
            // primarySectionLink chooses the link from the commentary's sectionLinks. It is null
            // when the commentary or its links are null.
            val link = commentary?.sectionLinks?.let { primarySectionLink(it) }
            val linkTitle = link?.title
            // All three conditions must hold: the caller asks for the link, a link exists, and it
            // has a title. In any other case the plain subtitle shows instead.
            if (showSectionLink && link != null && linkTitle != null) {
                Text(
                    text = AnnotatedStrings.highlighted(R.color.text_primary, MainR.string.section_link_format, linkTitle),
                    modifier = Modifier.clickable { onAuthorLink(link) },
                    color = colorResource(R.color.text_secondary),
                    maxLines = 1,
                    style = TextStyles.Body.regular
                )
            } else {
                Text(text = subtitle, color = colorResource(R.color.text_secondary), maxLines = 1, style = TextStyles.Body.regular)
            }
        }
        // Without a commentary no menu is drawn, since every menu action needs a commentary. The
        // four trailing callbacks fill the menu's parameters by position.
        if (commentary != null) {
            CommentDropDownMenu(commentary, currentUserId, onAuthorClick, onAuthorLabel, onAuthorOther, onBack)
        }
    }
}

/**
 * The list must hold at least one element, because index 0 is read directly. Entries past index 2
 * are never shown. The first comment is drawn in full, and the two after it appear as smaller,
 * fading chips above a final empty chip.
 */
@Composable
private fun CommentsSection(list: List<Commentary>, currentUserId: String, onProfileClick: (Commentary, ProfileLink) -> Unit, onLike: (Commentary) -> Unit, onReply: (Commentary) -> Unit, onReport: (Commentary) -> Unit, onDelete: (Commentary) -> Unit) {
    Spacer(modifier = Modifier.height(24.dp))
    CommentLine(list[0], currentUserId, onProfileClick, onLike, onReply, onReport, onDelete)
    Spacer(modifier = Modifier.height(8.dp))
    // Each extra chip starts further in (64, 72, then 80dp) and is more faded (0.7, 0.33, then 0.3
    // alpha). This gives a receding stack. With a one-element list, getOrNull(1) returns null, so
    // this row draws an empty 24dp-tall chip at least 200dp wide.
    CommentLineExtra(Modifier.height(24.dp), list.getOrNull(1), 0.7f, 64.dp, 200.dp, 24.dp, 16.dp, TextStyles.Caption.regular, onDelete)
    Spacer(modifier = Modifier.height(8.dp))
    CommentLineExtra(Modifier.height(22.dp), list.getOrNull(2), 0.33f, 72.dp, 144.dp, 22.dp, 14.dp, TextStyles.Caption.small, onDelete)
    Spacer(modifier = Modifier.height(8.dp))
    // Placeholder line without a comment
    CommentLineExtra(Modifier.height(12.dp), null, 0.3f, 80.dp, 56.dp, 12.dp, 12.dp, TextStyles.Caption.small, onDelete)
    Spacer(modifier = Modifier.height(8.dp))
}

/**
 * Full comment card, inset 48dp on the left and 32dp on the right. A summary commentary swaps the
 * layout: no body text, no menu, a 48dp avatar instead of 24dp, and the name run through
 * comment_summary_format.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun CommentLine(commentary: Commentary, currentUserId: String, onProfileClick: (Commentary, ProfileLink) -> Unit, onLike: (Commentary) -> Unit, onReply: (Commentary) -> Unit, onReport: (Commentary) -> Unit, onDelete: (Commentary) -> Unit) {
    // A null isSummary is read as false, so such a comment gets the regular layout.
    val isSummary = commentary.isSummary ?: false
    val authorName = commentary.authorDisplayName ?: ""
    val imageUrl = commentary.authorImage?.url
    val displayName = if (isSummary) stringResource(R.string.comment_summary_format, authorName) else authorName
    val avatarSize = if (isSummary) 48.dp else 24.dp
    Row(modifier = Modifier.fillMaxWidth()) {
        Spacer(modifier = Modifier.width(48.dp))
        Surface(
            onClick = { onDelete(commentary) },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(8.dp),
            color = colorResource(R.color.comment_background)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                if (!isSummary) {
                    // MentionText is built again on every recomposition here, unlike the
                    // remembered copy in TopBar. Tapping a mention reports both the comment and
                    // the ProfileLink.
                    TextWithMentions(
                        modifier = Modifier.fillMaxWidth(),
                        text = MentionText.from(commentary),
                        color = colorResource(R.color.text_primary),
                        style = TextStyles.Body.regular,
                        maxLines = 3,
                        onLinkClick = { profileLink -> onProfileClick(commentary, profileLink) },
                        linkColor = colorResource(R.color.comment_link)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(size = avatarSize, name = displayName, imageUrl = imageUrl, placeholderColor = colorResource(R.color.avatar_placeholder))
                    Text(text = displayName, modifier = Modifier.padding(horizontal = 8.dp), color = colorResource(R.color.text_primary), maxLines = 2, style = TextStyles.Caption.bold)
                    // The weighted spacer fills the gap between the name and the menu button,
                    // pushing the button to the card's right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    if (!isSummary) {
                        CommentDropDownMenu(commentary, currentUserId, onLike, onReply, onReport)
                    }
                }
            }
        }
        Spacer(modifier = Modifier.width(32.dp))
    }
}

/**
 * Compact chip at a given opacity, inset, minimum width and avatar size. The caller's modifier is
 * applied first, before full width and alpha, so a height set by the caller holds the row's size.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun CommentLineExtra(modifier: Modifier = Modifier, commentary: Commentary?, alpha: Float, startSpacing: Dp, minWidth: Dp, emptyHeight: Dp, avatarSize: Dp, textStyle: TextStyle, onClick: (Commentary) -> Unit) {
    val authorName = commentary?.authorDisplayName ?: ""
    val imageUrl = commentary?.authorImage?.url
    // alpha on the row fades the spacer, the surface and its contents together.
    Row(modifier = modifier.fillMaxWidth().alpha(alpha)) {
        Spacer(modifier = Modifier.width(startSpacing))
        // A tap on an empty chip is ignored, because the callback needs a non-null commentary.
        Surface(
            onClick = {
                if (commentary != null) {
                    onClick(commentary)
                }
            },
            modifier = Modifier.widthIn(min = minWidth),
            shape = RoundedCornerShape(12.dp),
            color = colorResource(R.color.comment_background)
        ) {
            // Without a commentary, the surface holds only a spacer of emptyHeight, so it draws as
            // a blank rounded block.
            if (commentary == null) {
                Spacer(modifier = Modifier.height(emptyHeight))
            } else {
                Row(modifier = Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(size = avatarSize, name = authorName, imageUrl = imageUrl, placeholderColor = colorResource(R.color.avatar_placeholder))
                    Text(text = authorName, modifier = Modifier.padding(horizontal = 4.dp), color = colorResource(R.color.text_primary), maxLines = 1, style = textStyle)
                }
            }
        }
    }
}

/**
 * Overflow menu for one commentary. Copy goes straight to the clipboard. Delete, report and block
 * each open their own confirmation dialog, and only confirming calls the matching callback.
 */
@Composable
private fun CommentDropDownMenu(commentary: Commentary, currentUserId: String, onDelete: (Commentary) -> Unit, onReport: (Commentary) -> Unit, onBlock: (Commentary) -> Unit, onDismiss: (() -> Unit)? = null) {
    val context = LocalContext.current
    // The menu flag and the three dialog flags are remembered per call site. Each menu instance
    // keeps its own open state across recompositions.
    var menuExpanded by remember { mutableStateOf(false) }
    var deleteVisible by remember { mutableStateOf(false) }
    var reportVisible by remember { mutableStateOf(false) }
    var blockVisible by remember { mutableStateOf(false) }
    // Delete is offered only on comments whose userId equals currentUserId; report and block only
    // on comments whose userId differs from currentUserId.
    val isOwn = commentary.userId == currentUserId
    Box {
        RoundIconButton(
            icon = Icons.Default.MoreVert,
            onClick = { menuExpanded = !menuExpanded },
            backgroundColor = Color.Transparent,
            size = 24.dp,
            tint = colorResource(R.color.text_primary)
        )
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            val copyText = commentary.text
            // Copy is offered only when the commentary has text. A null text leaves the item out.
            if (copyText != null) {
                DropdownMenuItem(onClick = {
                    menuExpanded = false
                    ClipboardUtil.copyToClipboard(context, copyText)
                }) { Text(text = stringResource(R.string.comment_menu_copy)) }
            }
            // Each item clears menuExpanded before raising its dialog flag, so the menu and the
            // dialog never show at the same time.
            if (isOwn) {
                DropdownMenuItem(onClick = {
                    menuExpanded = false
                    deleteVisible = true
                }) { Text(text = stringResource(R.string.comment_menu_delete)) }
            } else {
                DropdownMenuItem(onClick = {
                    menuExpanded = false
                    reportVisible = true
                }) { Text(text = stringResource(R.string.comment_menu_report)) }
                DropdownMenuItem(onClick = {
                    menuExpanded = false
                    blockVisible = true
                }) { Text(text = stringResource(R.string.comment_menu_block)) }
            }
            // Dismiss is offered only when a callback is supplied. The item closes the menu and
            // then calls it straight away, with no confirmation.
            if (onDismiss != null) {
                DropdownMenuItem(onClick = {
                    menuExpanded = false
                    onDismiss()
                }) { Text(text = stringResource(R.string.comment_menu_dismiss)) }
            }
        }
    }
    // The dialogs are placed outside the Box and driven only by their flags. onDismissRequest
    // resets the flag, and onConfirm calls the callback without touching the flag here.
    if (deleteVisible) {
        ConfirmationDialog(
            onDismissRequest = { deleteVisible = false },
            confirmText = stringResource(R.string.comment_delete_confirm),
            onConfirm = { onDelete(commentary) },
            dismissText = stringResource(R.string.cancel),
            title = { Text(text = stringResource(R.string.comment_delete_title)) },
            text = { Text(text = stringResource(R.string.comment_delete_message)) }
        )
    }
    if (reportVisible) {
        ConfirmationDialog(
            onDismissRequest = { reportVisible = false },
            confirmText = stringResource(R.string.comment_report_confirm),
            onConfirm = { onReport(commentary) },
            dismissText = stringResource(R.string.cancel),
            title = { Text(text = stringResource(R.string.comment_report_title, commentary.authorDisplayName ?: "")) },
            text = { Text(text = stringResource(R.string.comment_report_message)) }
        )
    }
    if (blockVisible) {
        ConfirmationDialog(
            onDismissRequest = { blockVisible = false },
            confirmText = stringResource(R.string.comment_block_confirm),
            onConfirm = { onBlock(commentary) },
            dismissText = stringResource(R.string.cancel),
            title = { Text(text = stringResource(R.string.comment_block_title)) },
            text = { Text(text = stringResource(R.string.comment_block_message, commentary.authorDisplayName ?: "")) }
        )
    }
}

/**
 * Core actions bar with 12dp spacing above and below. forShareOptionsScreen is always true here.
 * The three experiment flags are read again from ExperimentOverrides on each composition, with
 * isSearchMoreTopicsEnabled supplying startAdaptiveShareSheet.
 */
@Composable
fun ActionBarSection(actionStates: ActionStates, onAction: (CoreActionType, Boolean) -> Unit) {
    Spacer(modifier = Modifier.height(12.dp))
    CoreActionsBar2(actionStates = actionStates, isCoreActionsMode3 = ExperimentOverrides.isCoreActionsMode3(), forShareOptionsScreen = true, isCoreActionsMode6 = ExperimentOverrides.isCoreActionsMode6(), startAdaptiveShareSheet = ExperimentOverrides.isSearchMoreTopicsEnabled(), onAction = onAction)
    Spacer(modifier = Modifier.height(12.dp))
}
