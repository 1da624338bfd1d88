/*
 * Builds the board menu flows: an action sheet offering title, description, source and delete
 * actions, the edit dialogs those actions open, board deletion with its confirmation, bulk
 * deletion of boards tied to a topic, and the franchise hide sheet. Each network step is an RxJava
 * chain on the flap client, subscribed on IO and observed on main. Most of these chains show a
 * loading ConfirmDialog first and dismiss it in doFinally. Editing runs showSectionOptions →
 * showEditBoard (fetches the current board info) → buildEditBoardDialog → updateBoardInfo.
 * Deletion runs confirmDeleteBoard → optional favorite removal via DeleteResultHandler →
 * deleteBoard, which posts a FavoriteEvent on success.
 */
package flipboard.gui.board

import android.text.InputType
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogBuilder
import dialogs.BaseDialogAction
import dialogs.ConfirmDialog
import dialogs.EditTextDialog as EditDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialogBuilder
import flipboard.gui.board.MagazineMenuActions.titleEditDescription
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.FeedItemActions
import flipboard.io.FavoritesRepository
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.FavoriteEvent
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.TopicSectionState
import flipboard.service.User
import flipboard.service.updateFeed
import flipboard.toolbox.usage.UsageEvent
import resources.R.attr as AttrRes
import resources.R.string as StringRes
import app.events.DefaultObserver
import app.ads2.ActionSheet
import util.bindToLifecycle
import utils.createShakeAnimator
import utils.format
import util.getThemeColor
import util.hideKeyboard
import extensions.observeOnMain
import extensions.subscribeOnIo
import io.reactivex.Observable

object BoardActions {

/**
 * Configures and shows the editor for one field. The positive button sends the edited field
 * together with the other field unchanged from boardInfo, so a title edit keeps the fetched
 * description and vice versa.
 */
private fun buildEditBoardDialog(
    editDialog: EditDialogBuilder,
    flipboardActivity: FlipboardActivity,
    section: Section,
    boardInfo: TocSection,
    isTitle: Boolean,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    // Nothing is configured or shown unless the activity reports isActive(), because this runs
    // from an asynchronous callback after the board info arrives.
    if (flipboardActivity.isActive()) {
        editDialog.setTitleRes(if (isTitle) StringRes.edit_title_dialog_title else StringRes.edit_description_dialog_title)
        // Not dismissible, so the dialog closes only through the positive button (on valid input)
        // or the negative button.
        editDialog.setDismissible(false)
        editDialog.setPositiveRes(StringRes.ok_button)
        editDialog.setNegativeRes(StringRes.cancel_button)
        editDialog.setOnAction(object : BaseDialogAction() {
            override fun onPositive(dialog: DialogFragment) {
                val editText = editDialog.editText
                if (editText != null) {
                    // Validity comes from the validators added in showEditBoard:
                    // BoardTitleValidator for titles, and none added there for descriptions.
                    if (editText.isValid()) {
                        if (isTitle) {
                            updateBoardInfo(
                                flipboardActivity,
                                section,
                                boardInfo,
                                editText.text.toString(),
                                boardInfo.description,
                                navMethod,
                                navFrom
                            )
                        } else {
                            updateBoardInfo(
                                flipboardActivity,
                                section,
                                boardInfo,
                                boardInfo.title,
                                editText.text.toString(),
                                navMethod,
                                navFrom
                            )
                        }
                        // Dismissed right after the update starts; updateBoardInfo shows its own
                        // saving dialog and reports the result.
                        dialog.dismiss()
                    } else {
                        // Invalid input keeps the dialog open and shakes the text field instead of
                        // saving.
                        createShakeAnimator(editText).start()
                    }
                }
            }

            override fun onNegative(dialog: DialogFragment) {
                dialog.dismiss()
            }

            override fun onDismiss(dialog: DialogFragment) {
                // Hides the soft keyboard whichever way the dialog closes.
                dialog.view?.hideKeyboard()
            }
        })
        editDialog.show(flipboardActivity, "edit_dialog")
    }
}

/**
 * Shows the board menu with four items in this order: edit title, edit description, edit sources
 * via FastSectionSwitcher, and delete. The delete item has a subtitle naming the section and uses
 * the theme's destructive text color.
 */
fun showSectionOptions(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    val actionSheet = ActionSheet.create(flipboardActivity)
    actionSheet.addItem(
        flipboardActivity.getString(StringRes.magazine_editing_edit_title), onAction = {
        showEditBoard(
            flipboardActivity,
            section,
            true,
            navMethod,
            navFrom
        )
    }
    )
    actionSheet.addItem(
        flipboardActivity.getString(titleEditDescription),
        onAction = {
            showEditBoard(
                flipboardActivity,
                section,
                false,
                navMethod,
                navFrom
            )
        })
    actionSheet.addItem(flipboardActivity.getString(StringRes.action_sheet_edit_sources), onAction = {
        FastSectionSwitcher(
            flipboardActivity,
            section,
            navFrom = navFrom
        ).show()
    })
    actionSheet.addItem(
        flipboardActivity.getString(StringRes.action_sheet_delete_section),
        format(
            flipboardActivity.getString(StringRes.delete_section_subtitle_format),
            section.displayTitle
        ),
        titleColor = flipboardActivity.getThemeColor(
            AttrRes.destructiveTextColor
        ), onAction = {
            confirmDeleteBoard(
                section,
                flipboardActivity,
                section.boardId,
                navMethod,
                navFrom
            )
        }
    )
    actionSheet.show()
    // Logs the menu tap right after showing the sheet, passing the section's current subsections.
    logEditTap(section, navFrom, section.tocSection.subsections)
}

/**
 * Shows a loading dialog, fetches the board's current info, then opens the title or description
 * editor prefilled from that info. The loading dialog is dismissed in doFinally whether the fetch
 * succeeds or fails.
 */
fun showEditBoard(
    flipboardActivity: FlipboardActivity,
    section: Section,
    isTitle: Boolean,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    val editBoardDialog = ConfirmDialog()
    editBoardDialog.setMessageRes(StringRes.loading)
    editBoardDialog.show(flipboardActivity, "edit_board")
    // Only the first result is used. An empty results list makes first() throw inside doOnNext;
    // RxJava routes that to the doOnError below, so the error toast appears and no editor opens.
    FlipboardManager.instance.flapClient.client.getBoardInfo(section.boardId)
        .subscribeOnIo()
        .observeOnMain()
        .doOnNext { response ->
            val boardInfo = response.results.first()

            val editDialog = EditDialogBuilder()
            if (isTitle) {
                // Title input has no suggestions, allows multiple lines and capitalizes words.
                editDialog.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                // A 139-character title passes BoardTitleValidator, while one at the 140-character
                // cap is rejected by it.
                editDialog.setMaxLength(140)
                editDialog.setMultiline(true)
                editDialog.setInputText(boardInfo.title)
                editDialog.validators.add(BoardTitleValidator())
            } else {
                // Description input allows multiple lines with sentence capitalization and shows
                // eight lines; no validators are added here.
                editDialog.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                editDialog.setLines(8)
                editDialog.setInputText(boardInfo.description)
            }
            buildEditBoardDialog(
                editDialog,
                flipboardActivity,
                section,
                boardInfo,
                isTitle,
                navMethod,
                navFrom
            )
        }
        .doOnError {
            flipboardActivity.toastHelper.showError(
                flipboardActivity.getString(
                    StringRes.edit_board_error
                )
            )
        }
        .doFinally {
            // The dismiss happens only while the activity is active, and it covers both success
            // and error.
            if (flipboardActivity.isActive()) {
                editBoardDialog.dismiss()
            }
        }.subscribe(DefaultObserver())
}

/**
 * Asks the user to confirm deleting the board. On confirm it shows a loading dialog. If the
 * section is a favorite, it removes the favorite first and deletes the board only after that
 * succeeds; otherwise it deletes the board directly. The boardId passed in, not section.boardId,
 * is what gets deleted.
 */
fun confirmDeleteBoard(
    section: Section,
    activity: FlipboardActivity,
    boardId: String?,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onFavoritesChanged: (List<Section>, List<Section>) -> Unit = NoOpFavoritesListener,
) {
    val builder = AlertDialogBuilder()
    builder.setTitle(activity.getString(StringRes.delete_board_title))
    builder.setMessage(format(activity.getString(StringRes.delete_board_message_format), section.displayTitle))
    builder.setPositiveRes(StringRes.delete_button)
    builder.setNegativeRes(StringRes.cancel_button)
    builder.setOnAction(object : BaseDialogAction() {
        override fun onPositive(dialog: DialogFragment) {
            super.onPositive(dialog)
            val progress = ConfirmDialog()
            progress.setMessageRes(StringRes.loading)
            progress.show(activity, "delete_board_loading")
            // If the favorite removal fails, DeleteErrorHandler logs a failed delete and shows the
            // error, and the board itself is not deleted. bindToLifecycle ties this subscription
            // to the activity.
            if (FavoritesRepository.containsSection(section)) {
                FavoritesRepository.removeFavorite(
                    section,
                    "profile")
                    .subscribeOnIo()
                    .observeOnMain()
                    .bindToLifecycle(activity)
                    .doOnError(DeleteErrorHandler(section, navMethod, navFrom, activity)::invoke)
                    .doOnNext(
                        DeleteResultHandler(
                            section,
                            navMethod,
                            navFrom,
                            boardId,
                            activity,
                            progress,
                            onFavoritesChanged
                        )::invoke
                    )
                    .subscribe(DefaultObserver())
            } else {
                // A non-favorite skips the favorites step and the delete usage log and goes
                // straight to the server delete.
                deleteBoard(boardId, activity, section, progress)
            }
        }
    })
    builder.show(activity, "delete_board")
}

/**
 * Deletes every board whose root topic has the same remote id as topicSection. When favorites hold
 * sections for the topic's remote id, those are first passed to addFavorites, and that result is
 * replaced by the filtered board list; otherwise the list is emitted directly.
 * RelatedBoardsDeleteMapper then issues one delete for all of them.
 */
fun deleteBoardsForTopic(topicSection: Section, navFrom: String) {
    FlipboardManager.instance.flapClient.client.allBoards
        .subscribeOnIo()
        .flatMap { boards ->
            val relatedBoardsToDelete = boards.results
                .filter { board ->
                    val remoteid = board.rootTopic?.remoteid
                    // A board without a root topic, or whose root topic has no remote id, is never
                    // selected.
                    remoteid != null && Section.isSameRemoteId(remoteid, topicSection.remoteId)
                }

            val followedBoards = FavoritesRepository.getSectionsForService(topicSection.remoteId)
            if (followedBoards.isNotEmpty()) {
                FavoritesRepository.addFavorites(followedBoards, navFrom)
                    .subscribeOnIo()
                    .map(ConstantTocList(relatedBoardsToDelete)::invoke)
            } else {
                Observable.just(relatedBoardsToDelete)
            }
        }
        .flatMap(RelatedBoardsDeleteMapper::invoke)
        .subscribe(DefaultObserver())
}

/**
 * Deletes one board on the server. A success response posts a FavoriteEvent for section; an
 * unsuccessful response or an error shows the delete error. The loadingDialog is dismissed in
 * doFinally on every outcome while the activity is active.
 */
internal fun deleteBoard(boardId: String?, activity: FlipboardActivity, section: Section, loadingDialog: ConfirmDialog) {
    val request = FlipboardManager.instance.flapClient.client.deleteBoards(listOf(boardId))
        .subscribeOnIo()
        .observeOnMain()
    request.doOnNext {
        if (it.success) {
            User.eventBus.post(FavoriteEvent(FlipboardManager.instance.user, section))
        } else {
            showDeleteBoardError(activity)
        }

    }.doOnError {
        showDeleteBoardError(activity)
    }.doFinally {
        if (activity.isActive()) {
            loadingDialog.dismiss()
        }
    }.subscribe(DefaultObserver())
}

/**
 * Saves the title and description together with the version fetched earlier in boardInfo. On
 * success it logs the edit with result 1, posts TopicSectionState, shows a success toast and
 * refreshes the section's feed. On error it logs result 0 and shows an error toast.
 */
private fun updateBoardInfo(
    activity: FlipboardActivity, section: Section,
    boardInfo: TocSection, title: String?,
    description: String?, navMethod: UsageEvent.MethodEventData, navFrom: String
) {
    val loadingDialog = ConfirmDialog()
    loadingDialog.setMessageRes(StringRes.saving)
    // Cancelling the saving dialog only dismisses it; the request keeps running.
    loadingDialog.setOnAction(object : BaseDialogAction() {
        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
        }
    })
    loadingDialog.show(activity, "update_board_loading")
    FlipboardManager.instance.flapClient.client.updateBoardTitle(
        boardInfo.boardId,
        title, description, boardInfo.version
    )
        .subscribeOnIo()
        .observeOnMain()
        .doOnNext {
            logBoardEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
            User.eventBus.post(TopicSectionState(FlipboardManager.instance.user, section))
            activity.toastHelper.showSuccess(activity.getString(StringRes.edit_board_success))
            updateFeed(section, true, false)
        }
        .doOnError {
            logBoardEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
            activity.toastHelper.showError(activity.getString(StringRes.edit_board_error))
        }
        .doFinally {
            if (activity.isActive()) {
                loadingDialog.dismiss()
            }
        }.subscribe(DefaultObserver())
}

/**
 * Shows a sheet for hiding a franchise within the section. The sheet has an optional header with
 * the item's reason text, then one item that opens a confirmation dialog. That dialog's OK button
 * runs FranchiseHideAction, and its secondary button uses the not_now string.
 */
fun showFranchiseOptOut(
    activity: FlipboardActivity,
    section: Section,
    item: FeedItem,
    featureSectionLink: FeedSectionLink,
    franchiseTitle: String
) {
    val actionSheet = ActionSheet.create(activity)

    if (item.hasReason()) {
        val reason = FeedItemActions.buildReasonText(activity, item, section, "franchise_opt_out")
        // The header is added only when the reason text is non-null and not blank; a reason that
        // is null or whitespace gives no header.
        if (reason != null && !reason.isBlank()) {
            actionSheet.addHeader(reason)
        }
    }

    actionSheet.addItem(
        format(
            activity.resources.getString(StringRes.franchise_hide_format),
            franchiseTitle
        ),
        onAction = {
            val title = activity.resources.getString(StringRes.franchise_hidden_success_title)
            val message = format(
                activity.resources.getString(StringRes.franchise_hidden_success_message_format),
                franchiseTitle,
                section.displayTitle
            )
            val dialog = ActionDialogBuilder.create(
                activity,
                title,
                message
            )
            dialog.setPrimaryAction(
                StringRes.ok_button,
                FranchiseHideAction(
                    section,
                    featureSectionLink,
                    item,
                    activity
                )
            )
            dialog.setSecondaryAction(StringRes.not_now)
            dialog.show()
        }
    )
    actionSheet.show()
}
}
