/*
 * Shows a magazine's details in a dialog fragment and routes the user's actions on them to
 * MagazineInfoViewModel. In onCreate the view model receives the section, and the composable
 * content then reads the view model's state holders and redraws whenever one changes. The layout
 * has a fixed action bar and header, then a scrolling list with the description, owner tools,
 * notification toggle and contributor rows. Two confirmation dialogs, for leaving the magazine and
 * for removing a contributor, sit below the list and show only while the view model's visibility
 * flags are set. Removing a contributor needs an order of steps: a row's invite action stores its
 * commentary in the view model, and the remove dialog later reads that stored value.
 */
package flipboard.gui

import android.os.Bundle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.viewModels
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import core.R.string as StringRes
import dialog.FLAlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import ui.R.color as ColorPalette
import ui.R.string as StringIds
import dagger.hilt.android.AndroidEntryPoint

/**
 * Keeps the constructor's section for its whole life, and passes it to the view model on creation
 * and on every follow, share, edit, invite, leave and remove action.
 */
@AndroidEntryPoint
class MagazineInfoDialog(
    private val section: Section
) : ComposeDialogFragment() {

    /**
     * The viewModels() delegate scopes the view model to this fragment, so it outlives
     * recompositions of dialogContent.
     */
    private val viewModel: MagazineInfoViewModel by viewModels()

    override val dialogContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(ColorPalette.dialog_background)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each collectAsState call subscribes the composition to one state flow, so any new
            // value re-runs this block with fresh locals.
            val title = viewModel.title.collectAsState().value
            val imageUrl = viewModel.imageUrl.collectAsState().value
            val description = viewModel.description.collectAsState().value
            val contributors = viewModel.contributors.collectAsState().value
            val followState = viewModel.followState.collectAsState().value
            val inviteState = viewModel.inviteState.collectAsState().value
            val author = viewModel.author.collectAsState().value
            val isAuthor = viewModel.isAuthorState.collectAsState().value
            val currentUserCommentary = viewModel.currentUserCommentary.collectAsState().value
            // The by delegate reads the State's value here, so flipping the toggle recomposes
            // through this read.
            val notificationsEnabled by viewModel.notificationsEnabled
            // Expansion lives only in this composition, not in the view model, and starts
            // collapsed each time the content is composed anew.
            var contributorsExpanded by remember { mutableStateOf(false) }

            // Follow click maps the current state to an action: Follow calls followMagazine,
            // Unfollow calls unfollowMagazine, and any other state, such as Owner, ignores the
            // click.
            ActionBar(
                followState = followState,
                onClose = { dialog?.onBackPressed() },
                onFollowClick = {
                    when (followState) {
                        MagazineInfoViewModel.FollowState.Follow -> viewModel.followMagazine(section)
                        MagazineInfoViewModel.FollowState.Unfollow -> viewModel.unfollowMagazine(section)
                        else -> {}
                    }
                }
            )
            InfoHeader(
                title = title,
                author = author,
                isAuthor = isAuthor,
                contributors = contributors,
                currentUserCommentary = currentUserCommentary,
                image = imageUrl
            )
            // weight(1f) gives this column the height left below the header, so only the list
            // scrolls while the action bar and header stay put.
            Column(
                Modifier
                    .background(colorResource(ColorPalette.dialog_background))
                    .fillMaxSize()
                    .weight(weight = 1f, fill = true)
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) {
                    // An empty description adds no item at all, so the list starts with owner
                    // actions or the notification toggle.
                    if (description.isNotEmpty()) {
                        item(key = "description") {
                            InfoDescription(
                                description = description
                            )
                        }
                    }
                    // Share and edit are offered only when the follow state is Owner, and
                    // activity?.let skips them when the fragment has no activity.
                    if (followState == MagazineInfoViewModel.FollowState.Owner) {
                        item(key = "ownerActions") {
                            OwnerActions(
                                onShare = {
                                    activity?.let { viewModel.shareMagazine(it as FlipboardActivity, section) }
                                },
                                onEdit = {
                                    activity?.let { viewModel.editMagazine(it as FlipboardActivity, section) }
                                }
                            )
                        }
                    }
                    // The toggle reports the new checked value, which is passed straight to the
                    // view model.
                    item(key = "notificationSection") {
                        NotificationsSection(
                            checked = notificationsEnabled,
                            onToggle = { viewModel.onNotificationsToggleChanged(it) }
                        )
                    }
                    // The header's action depends on the invite state: Verify starts verification,
                    // InviteOthers opens invitations, Leave raises the leave confirmation, and any
                    // other state does nothing.
                    item(key = "contributorHeader") {
                        ContributorHeader(
                            followState = followState,
                            inviteState = inviteState,
                            hasContributors = contributors.isNotEmpty(),
                            expanded = contributorsExpanded,
                            onActionClick = {
                                when (inviteState) {
                                    MagazineInfoViewModel.InviteState.Verify ->
                                        viewModel.startVerification(activity as FlipboardActivity, section)
                                    MagazineInfoViewModel.InviteState.InviteOthers ->
                                        viewModel.inviteOthers(activity as FlipboardActivity, section)
                                    MagazineInfoViewModel.InviteState.Leave ->
                                        viewModel.setLeaveMagazineDialogVisible(true)
                                    else -> {}
                                }
                            },
                            onContributorsClick = {
                                contributorsExpanded = !contributorsExpanded
                            }
                        )
                    }
                    // The owner row is added only when author is non-null and is marked last when
                    // there are no contributors. Each contributor row after it opens the first
                    // author link of its commentary. Its invite action stores the commentary as
                    // selectedCommentary and calls setRefreshing(true). The remove confirmation
                    // below reads that stored commentary.
                    author?.let { magazineOwner ->
                        item(key = "ownerItem") {
                            // The owner row's click turns the section's profile link into a
                            // ValidSectionLink. A missing link reaches openSectionLink as null and
                            // is ignored there.
                            ContributorItem(
                                name = magazineOwner.authorDisplayName,
                                description = null,
                                image = magazineOwner.authorImage?.largestAvailableUrl,
                                expanded = false,
                                isFirst = true,
                                isLast = contributors.isEmpty(),
                                isOwner = true,
                                onClick = {
                                    openSectionLink(section.meta.profileSectionLink?.toValidSectionLink())
                                },
                                onInviteContributor = {}
                            )
                        }
                    }
                    // The owner entry, when shown, comes first, so a contributor is only first without it
                    itemsIndexed(
                        items = contributors,
                        key = { _, item -> item.id ?: "" }
                    ) { index, commentary: Commentary ->
                        ContributorItem(
                            name = commentary.authorDisplayName ?: "",
                            description = commentary.authorDescription,
                            image = commentary.authorImage?.largestUrl,
                            expanded = contributorsExpanded,
                            isFirst = index == 0 && author == null,
                            isLast = index == contributors.size - 1,
                            onClick = {
                                val authorLink = commentary.sectionLinks?.firstOrNull { it.isAuthor }
                                openSectionLink(authorLink)
                            },
                            onInviteContributor = {
                                viewModel.selectedCommentary.value = commentary
                                viewModel.setRefreshing(true)
                            }
                        )
                    }
                    // contentPadding is horizontal only, so this 16dp spacer gives the last row
                    // room at the bottom of the list.
                    item(key = "bottomSpacer") {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }
            // Both dialogs are composed on every pass, but each draws only while its flag is set.
            // The leave message falls back to an empty title when the section has none.
            displayConfirmRemoveContributorDialog()
            displayConfirmLeaveMagazineDialog(section.title ?: "")
        }
    }

    /**
     * The section is handed over after super.onCreate, and again on each creation of the fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.setSection(section)
    }

    @Composable
    private fun displayConfirmLeaveMagazineDialog(magazineTitle: String) {
        // Visibility follows isLeaveMagazineDialogVisible. Dismissing clears the flag, and
        // confirming calls leaveMagazine with this dialog's section.
        AnimatedVisibility(visible = viewModel.isLeaveMagazineDialogVisible) {
            // The title reuses the leave string of the confirm button, and the message is
            // formatted with the magazine title passed in.
            FLAlertDialog(
                onDismissRequest = { viewModel.setLeaveMagazineDialogVisible(false) },
                confirmButtonText = stringResource(StringIds.leave),
                onConfirmClick = { viewModel.leaveMagazine(section) },
                dismissButtonText = stringResource(StringIds.cancel),
                title = { Text(text = stringResource(StringIds.leave)) },
                text = {
                    Text(text = stringResource(StringRes.leave_magazine_message, magazineTitle))
                }
            )
        }
    }

    @Composable
    private fun displayConfirmRemoveContributorDialog() {
        // Visibility follows isRemoveContributorDialogVisible. A dismiss request calls
        // setRefreshing(false), while the cancel button clears selectedCommentary instead.
        AnimatedVisibility(visible = viewModel.isRemoveContributorDialogVisible) {
            // Confirming passes whatever commentary is selected at that moment, which can be null,
            // to removeContributor. The message shows that commentary's author name, or an empty
            // name when there is none.
            FLAlertDialog(
                onDismissRequest = { viewModel.setRefreshing(false) },
                confirmButtonText = stringResource(StringIds.remove),
                onConfirmClick = {
                    viewModel.removeContributor(section, viewModel.selectedCommentary.value)
                },
                dismissButtonText = stringResource(StringIds.cancel),
                onDismissClick = { viewModel.selectedCommentary.value = null },
                title = { Text(text = stringResource(StringIds.remove)) },
                text = {
                    Text(
                        text = stringResource(
                            StringIds.remove_contributor_message,
                            viewModel.selectedCommentary.value?.authorDisplayName ?: ""
                        )
                    )
                }
            )
        }
    }

    /**
     * Returns early when the fragment has no context, ignores a null link, and otherwise opens the
     * link through the view model's handler tagged with the "magazine_view" source.
     */
    private fun openSectionLink(sectionLink: ValidSectionLink?) {
        val context = context ?: return
        sectionLink?.let {
            viewModel.openSectionLinkHandler.open(context, it, "magazine_view")
        }
    }

    companion object {
        /**
         * Only forwards the section to the constructor, so a dialog made here behaves the same as
         * one built directly.
         */
        fun create(
            section: Section
        ): MagazineInfoDialog {
            return MagazineInfoDialog(section)
        }
    }

}
