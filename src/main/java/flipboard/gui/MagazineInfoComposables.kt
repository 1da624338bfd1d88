/*
 * Compose building blocks of the magazine info dialog. Each one draws only from the values passed
 * in, keeps no state of its own and reports taps through the given lambdas. The follow and invite
 * states from MagazineInfoViewModel decide which buttons appear and what they say. Colours and
 * texts come from the ui module's resources. ContributorItem's first and last flags let callers
 * stack rows into one rounded block.
 */
package flipboard.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.avatar.UserAvatar
import com.flipboard.data.models.Commentary
import flipboard.model.Author
import ui.R.color as ColorPalette
import ui.R.string as StringIds

/** The dialog's top bar: close on the left, the follow button (unless the user owns it) on the right. */
@Composable
internal fun ActionBar(
    followState: MagazineInfoViewModel.FollowState,
    onClose: () -> Unit,
    onFollowClick: () -> Unit,
) {
    // SpaceBetween keeps the close icon at the start and the follow button at the end.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        IconButton(onClick = onClose) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(StringIds.close), tint = colorResource(ColorPalette.text_primary))
        }
        when (followState) {
            // The owner gets no follow button at all.
            MagazineInfoViewModel.FollowState.Owner -> Unit
            else -> TextButton(
                onClick = onFollowClick,
                enabled = followState != MagazineInfoViewModel.FollowState.Loading
            ) {
                // While the follow state is Loading, the button stays visible but disabled.
                // Unfollow means the user already follows, so the label reads as following; every
                // other state reads as follow.
                Text(
                    text = stringResource(
                        if (followState == MagazineInfoViewModel.FollowState.Unfollow) StringIds.magazine_info_following
                        else StringIds.magazine_info_follow
                    ),
                    color = colorResource(ColorPalette.accent)
                )
            }
        }
    }
}

/** The magazine's image, title, owner line and the user's role in it. */
@Composable
internal fun InfoHeader(
    title: String,
    author: Author?,
    isAuthor: Boolean,
    contributors: List<Commentary>,
    currentUserCommentary: Commentary?,
    image: String?,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // For a null or empty URL, the image and its spacing are left out.
        if (!image.isNullOrEmpty()) {
            UserAvatar(96.dp, image, null)
            Spacer(Modifier.padding(4.dp))
        }
        Text(
            text = title,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            color = colorResource(ColorPalette.text_primary)
        )
        // No by-line appears without a display name. With contributors, the line also carries
        // their count, for example the owner's name with 3.
        author?.authorDisplayName?.let { name ->
            val byLine = if (contributors.isEmpty()) {
                stringResource(StringIds.magazine_info_by_format, name)
            } else {
                stringResource(StringIds.magazine_info_by_with_contributors_format, name, contributors.size)
            }
            Text(text = byLine, fontSize = 14.sp, color = colorResource(ColorPalette.text_secondary))
        }
        // Ownership wins over contribution, so an owner who also has a commentary gets only the
        // owner line.
        val role = when {
            isAuthor -> stringResource(StringIds.magazine_info_you_own)
            currentUserCommentary != null -> stringResource(StringIds.magazine_info_you_contribute)
            else -> null
        }
        role?.let { Text(text = it, fontSize = 12.sp, color = colorResource(ColorPalette.text_secondary)) }
    }
}

/** The magazine's description. */
@Composable
internal fun InfoDescription(description: String) {
    Text(
        text = description,
        fontSize = 15.sp,
        color = colorResource(ColorPalette.text_primary),
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
    )
}

/** The owner's share and edit buttons. */
@Composable
internal fun OwnerActions(onShare: () -> Unit, onEdit: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        TextButton(onClick = onShare) { Text(stringResource(StringIds.magazine_info_share)) }
        TextButton(onClick = onEdit) { Text(stringResource(StringIds.magazine_info_edit)) }
    }
}

/** The switch for the magazine's notifications. */
@Composable
internal fun NotificationsSection(checked: Boolean, onToggle: (Boolean) -> Unit) {
    // The whole row is tappable and passes the flipped value, the same value the switch itself
    // would report.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onToggle(!checked) }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(stringResource(StringIds.magazine_info_notifications), color = colorResource(ColorPalette.text_primary))
        Switch(checked = checked, onCheckedChange = onToggle)
    }
    Divider()
}

/**
 * The contributors header: tapping its title shows or hides the contributors' details, and its
 * action follows [inviteState] (verify the email, invite others or leave).
 */
@Composable
internal fun ContributorHeader(
    followState: MagazineInfoViewModel.FollowState,
    inviteState: MagazineInfoViewModel.InviteState,
    hasContributors: Boolean,
    expanded: Boolean,
    onActionClick: () -> Unit,
    onContributorsClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The title gets an up or down marker only when there are contributors to show, and it is
        // tappable only then.
        Text(
            text = stringResource(StringIds.magazine_info_contributors) + if (hasContributors) (if (expanded) " \u25B4" else " \u25BE") else "",
            fontWeight = FontWeight.Bold,
            color = colorResource(ColorPalette.text_primary),
            modifier = Modifier.clickable(enabled = hasContributors, onClick = onContributorsClick)
        )
        // None leaves the header without an action.
        val actionLabel = when (inviteState) {
            MagazineInfoViewModel.InviteState.Verify -> StringIds.magazine_info_verify
            MagazineInfoViewModel.InviteState.InviteOthers -> StringIds.magazine_info_invite
            MagazineInfoViewModel.InviteState.Leave -> StringIds.leave
            MagazineInfoViewModel.InviteState.None -> null
        }
        // The action is also held back while followState is Loading.
        if (actionLabel != null && followState != MagazineInfoViewModel.FollowState.Loading) {
            TextButton(onClick = onActionClick) { Text(stringResource(actionLabel), color = colorResource(ColorPalette.accent)) }
        }
    }
}

/**
 * One person of the magazine (its owner or a contributor) in a rounded list: avatar, name and,
 * when [expanded], the description and the remove action.
 */
@Composable
internal fun ContributorItem(
    name: String?,
    description: String?,
    image: String?,
    expanded: Boolean,
    isFirst: Boolean,
    isLast: Boolean,
    isOwner: Boolean = false,
    onClick: () -> Unit,
    onInviteContributor: () -> Unit,
) {
    val corner = 12.dp
    // Only the outer corners are rounded. A single row that is both first and last gets all four
    // 12 dp corners, and middle rows get none.
    val shape = RoundedCornerShape(
        topStart = if (isFirst) corner else 0.dp,
        topEnd = if (isFirst) corner else 0.dp,
        bottomStart = if (isLast) corner else 0.dp,
        bottomEnd = if (isLast) corner else 0.dp,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(ColorPalette.contributor_row_background), shape)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatar(40.dp, image, null)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = name.orEmpty(), fontWeight = FontWeight.Bold, color = colorResource(ColorPalette.text_primary))
            // The owner row shows the owner label instead of a description, whether expanded or
            // not.
            if (isOwner) {
                Text(text = stringResource(StringIds.magazine_info_owner), fontSize = 12.sp, color = colorResource(ColorPalette.text_secondary))
            } else if (expanded && !description.isNullOrEmpty()) {
                Text(text = description, fontSize = 13.sp, color = colorResource(ColorPalette.text_secondary))
            }
        }
        // The remove button appears only on expanded rows that are not the owner's, and its tap
        // goes to onInviteContributor.
        if (expanded && !isOwner) {
            TextButton(onClick = onInviteContributor) { Text(stringResource(StringIds.remove)) }
        }
    }
}
