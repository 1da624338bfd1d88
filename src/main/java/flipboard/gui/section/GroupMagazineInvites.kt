/*
 * Top-level helpers for group magazines and contributor invites, each run from a
 * FlipboardActivity. Joining a group magazine is one RxJava chain of Flap API calls: fetch the
 * boards, reuse or create the board for the root topic, attach the magazine to it, and open
 * magazine creation when the chain completes. A JSON list of section ids under the
 * group_magazine_prompt_list preference key marks sections that still owe a one-time contributor
 * prompt, and it is handled as load, change, save. Accepting an invite may first wait for sign-in,
 * then sends the accept request and sends the response either to a success dialog chain or to one
 * of several error dialogs.
 */
package flipboard.gui.section

import android.content.Intent
import androidx.fragment.app.DialogFragment
import common.R
import core.R.string as StringRes
import dialogs.AlertDialogBuilder
import dialogs.BaseDialogAction
import util.getStringOrNull
import extensions.ioThread
import extensions.mainThread
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.ActionDialogBuilder
import flipboard.gui.ToastHelper
import flipboard.gui.board.MagazineMenuActions
import flipboard.io.FavoritesRepository
import flipboard.model.Invite
import flipboard.model.flapresponse.AcceptInviteResponse
import flipboard.service.AppPromptManager
import flipboard.service.AutoDigestManager
import flipboard.service.BoardTask
import flipboard.service.FeedUpdater
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent.Companion.create
import flipboard.toolbox.usage.UsageEvent.CommonEventData.magazine_id
import flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id
import flipboard.toolbox.usage.UsageEvent.CommonEventData.success
import flipboard.toolbox.usage.UsageEvent.CommonEventData.target_id
import flipboard.toolbox.usage.UsageEvent.CommonEventData.type
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import app.events.DefaultObserver
import serialization.JsonSerializationWrapper
import json.TypeDescriptor
import invites.InviteManager as AttributionsRepository
import app.ads2.SignIn
import util.SnackbarHelper

/*
    joinGroupMagazine finds or creates the board for the root topic, attaches the magazine to that board,
    and then opens magazine creation.
 */

fun joinGroupMagazine(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, title: String?) {
    val flapClient = FlipboardManager.instance.flapClient

    // The boards are searched for the first one whose root topic remote id equals rootTopicId, and
    // a board with a null rootTopic never matches. The completion handler runs only if every step
    // finishes without error, so a failed boards fetch or a failed board creation leaves magazine
    // creation unopened. A failed association does not stop it, because associateBoardSection
    // turns its errors into 0.
    flapClient
        .boards()
        .ioThread()
        .flatMap { boardsResponse ->
            val existingBoard = boardsResponse.results.firstOrNull { board ->
                board.rootTopic?.remoteid == rootTopicId
            }

            // On the reuse path only the association runs: no auto-digest task, no favorite and no
            // creation log.
            if (existingBoard != null) {
                return@flatMap associateBoardSection(Section(existingBoard), magazineSection, rootTopicId)
            } else {
                // results.first() throws on an empty result list, and inside map that throw
                // becomes a stream error, which reaches the doOnError log below.
                return@flatMap FlipboardManager.instance.flapClient.api()
                    .createBoardFromTopic(title, rootTopicId, listOf(rootTopicId))
                    .map { Section(it.results.first()) }
                    .mainThread()
                    .flatMap { boardSection ->
                        AutoDigestManager.enqueue(BoardTask(FlipboardManager.instance.user, boardSection.remoteId))
                        // This logs success as 1 with the new board's toc section, and the failure
                        // path below logs 0 without one.
                        MagazineMenuActions.logMagazineEvent("topical_board", 1, "home_carousel", boardSection.tocSection)
                        // The favorite is subscribed on its own, so its outcome neither delays nor
                        // fails the join chain.
                        FavoritesRepository.addFavorite(boardSection, "board_creation").subscribe(DefaultObserver())

                        // The new board's value emitted downstream is the association result, 1 or
                        // 0.
                        associateBoardSection(boardSection, magazineSection, rootTopicId)
                    }
                    .doOnError {
                        // This covers only errors from creating the board. A failure of boards()
                        // itself skips this log.
                        MagazineMenuActions.logMagazineEvent("topical_board", 0, "home_carousel")
                    }
            }
        }
        .doOnComplete { startMagazineCreate(activity, magazineSection, rootTopicId) }
        .subscribe(DefaultObserver())
}

/**
 * The root topic id is passed on as the special remote id, together with the fixed
 * "magazine_create" argument.
 */
private fun startMagazineCreate(activity: FlipboardActivity, section: Section, specialRemoteId: String) {
    MagazineMenuActions.openMagazineCreate(activity, section, specialRemoteId, "magazine_create")
}

// Associate a special section board with a magazine.
private fun associateBoardSection(boardSection: Section, section: Section, specialRemoteId: String) =
    FlipboardManager.instance.flapClient.api()
        .addBoardMagazines(boardSection.boardId, listOf(section.remoteId), boardSection.tocSection.version)
        .ioThread()
        .map { 1 }
        // Ignore errors but let the downstream know.
        .onErrorReturn { 0 }
        // Log the result.
        .doOnNext {
            // The success field holds the 1 or 0 mapped above. For example, a failed
            // addBoardMagazines call still emits 0, so the event is submitted and the outer chain
            // still completes.
            val usageEvent = create(EventAction.associate_board, EventCategory.magazine)
            // The event type follows the magazine's privacy flag, not the board's.
            usageEvent.set(type, if (section.isPrivate) EventDataType.private_mag else EventDataType.public_mag)
            usageEvent.set(magazine_id, section.remoteId)
            usageEvent.set(target_id, specialRemoteId)
            usageEvent.set(section_id, boardSection.remoteId)
            usageEvent.set(success, it)
            usageEvent.submit()
        }

/**
 * The list is rewritten even when remoteId is absent, and MutableList.remove drops only the first
 * matching entry.
 */
fun removeGroupMagazinePrompt(remoteId: String) {
    val promptList = loadGroupMagazinePromptList()
    promptList.remove(remoteId)
    saveGroupMagazinePromptList(promptList)
}

// Shows the group magazine prompt once for a section that is still in the stored prompt list.
fun showGroupMagazinePromptIfNeeded(activity: FlipboardActivity, section: Section) {
    val promptList = loadGroupMagazinePromptList()
    // The match compares the exact remoteId string, so an "auth/"-prefixed id does not match a
    // bare one.
    if (promptList.any { it == section.remoteId }) {
        // The snackbar action runs only if the user taps it. It opens the contributor invite
        // screen and logs that action.
        SnackbarHelper.showActionSnackbar(
            activity.contentView,
            activity,
            StringRes.group_magazine_prompt_message,
            StringRes.group_magazine_prompt_action
        ) {
            MagazineMenuActions.openInviteContributors(activity, section)
            MagazineMenuActions.logInviteContributors(section)
        }
        // The entry is removed right after the snackbar is shown, whether or not the action is
        // tapped, so each stored entry yields at most one prompt.
        promptList.remove(section.remoteId)
        saveGroupMagazinePromptList(promptList)
    }
}

/**
 * The whole list is serialized and replaces the stored string. apply() writes in the background,
 * so the call returns before the write is done.
 */
private fun saveGroupMagazinePromptList(promptList: List<String>) {
    val json = JsonSerializationWrapper.toJson(promptList)
    FlipboardManager.instance.sharedPreferences.edit().putString("group_magazine_prompt_list", json).apply()
}

/**
 * A missing, null or blank value gives a new empty list. The list is mutable so callers can remove
 * entries before saving it back.
 */
private fun loadGroupMagazinePromptList(): MutableList<String> {
    val json = GlobalPrefs.sharedPreferences().getStringOrNull("group_magazine_prompt_list")
    return if (!json.isNullOrBlank()) {
        JsonSerializationWrapper.fromJson(json, TypeDescriptor<MutableList<String>>())
    } else {
        ArrayList()
    }
}

fun removeSelfFromContributors(activity: FlipboardActivity, section: Section) {
    val remoteId = section.remoteId
    // The user's own magazine is looked up by its "auth/" id.
    val magazineId = if (!remoteId.startsWith("auth/")) "auth/$remoteId" else remoteId
    // Each early return in this block ends the call without a dialog: no stored magazine, no
    // magazine target, a null contributor list, or the current user not among the contributors.
    val magazine = FlipboardManager.instance.user.getMagazine(magazineId) ?: return
    val magazineTarget = magazine.magazineTarget ?: return
    val contributors = section.contributors
    val userId = FlipboardManager.instance.user.uid
    val selfCommentary = contributors?.firstOrNull { it.userid == userId } ?: return

    val dialogBuilder = AlertDialogBuilder()
    dialogBuilder.setTitleRes(StringRes.remove_contributor_title)
    // The section title is put into the format string, and a null title is formatted as the text
    // "null".
    val message = String.format(activity.getString(StringRes.remove_contributor_message_format), section.title)
    dialogBuilder.setMessage(message)
    dialogBuilder.setPositiveButtonRes(StringRes.remove_contributor_button)
    dialogBuilder.setNegativeButtonRes(StringRes.cancel_button)
    dialogBuilder.setOnPositiveClick(object : BaseDialogAction() {
        override fun onAction(dialogFragment: DialogFragment) {
            // The current user's own contributor entry is what gets removed from the magazine
            // target.
            section.removeContributorFromTarget(magazineTarget, selfCommentary, object : FlapClient.DefaultObserver<Map<String, Any>>() {
                override fun notifySuccess(result: Map<String, Any>) {
                    FlipboardManager.instance.user.saveUser()
                    // The user is saved first. If the magazine is still visible, its feed is
                    // refreshed. Otherwise the activity is closed, posted through runOnUiThread,
                    // and only while it is still running.
                    if (magazine.isMagazineVisible()) {
                        FeedUpdater.updateFeed(section, false, false)
                    } else if (activity.isRunning()) {
                        FlipboardManager.instance.runOnUiThread { activity.finish() }
                    }
                }

                // The server's failure message is ignored. A fixed error string is shown, and only
                // if the activity is still running.
                override fun notifyFailure(message: String) {
                    if (activity.isRunning()) {
                        ToastHelper.showError(activity, activity.getString(StringRes.remove_contributor_error))
                    }
                }
            })
        }
    })
    dialogBuilder.showInActivity(activity, "remove_self_from_contributors")
}


/*
    showInvalidInviteFailure shows the user a dialog for an invalid invite.
 */

fun showInvalidInviteFailure(activity: FlipboardActivity, invalidInvite: Invite) {
    // Show a dialog for the invalid invite failure.
    val dialogBuilder = AlertDialogBuilder()
    dialogBuilder.setTitleRes(StringRes.invite_error_title)
    dialogBuilder.setMessage(invalidInvite.inviteFailureMessage)
    dialogBuilder.setPositiveButtonRes(StringRes.ok_button)
    // The message text comes straight from the invite's own failure message, not from a resource.
    dialogBuilder.show(activity.supportFragmentManager, "invalid_invite_failure_display")
}


 /*
    acceptInviteById looks up a stored invite and tries to accept it.
 */

fun acceptInviteById(activity: FlipboardActivity, section: Section, inviteId: String, onSuccess: () -> Unit) {
    // On success the accepted dialog is shown first, then the caller's onSuccess runs, and both
    // run on whatever thread the response arrives on.
    val onAccept: (response: AcceptInviteResponse) -> Unit = {
        // At invite accept we show the invite succeeded dialog prompt.
        showInviteAccepted(activity, inviteId, section)
        onSuccess()
    }
    // The invite is looked up by inviteId through getInviteBySectionId. If nothing is stored, the
    // call returns silently and onSuccess never runs.
    val invite = AttributionsRepository.instance.getInviteBySectionId(inviteId) ?: return
    // With a pending sign-in, the accept request is sent only after a successful login. Cancelling
    // or a failed login sends nothing.
    if (SignIn.hasPendingSignIn()) {
        showSignInPrompt(activity, invite) {
            requestAcceptInvite(activity, section, invite, onAccept)
        }
    } else {
        requestAcceptInvite(activity, section, invite, onAccept)
    }
}

private fun showSignInPrompt(activity: FlipboardActivity, invite: Invite, onSignIn: (() -> Unit)?) {
    // A null invite title is put into the message as an empty string.
    val dialog = ActionDialogBuilder.create(
        activity,
        activity.getString(R.string.sign_in_to_accept_title),
        activity.getString(R.string.sign_in_to_accept_message, invite.title ?: ""),
        false
    )
    dialog.setPositiveButton(StringRes.sign_in_button) {
        // The result callback calls onSignIn only when the login result is successful, and the
        // null check lets callers pass no follow-up.
        AccountLoginActivity.startForResult(activity, "invite", shouldReturnAccount = false, requestCode = 10026) {
            if (it.isSuccessful) {
                onSignIn?.invoke()
            }
        }
    }
    dialog.setNegativeButton(StringRes.cancel_button)
    dialog.show()
}

private fun requestAcceptInvite(activity: FlipboardActivity, section: Section, invite: Invite, onAccept: (response: AcceptInviteResponse) -> Unit) {
    // Despite its name, this lambda handles both outcomes: the response's success flag chooses
    // between the success callback and the error dialogs.
    val handleErrorResponse: (response: AcceptInviteResponse) -> Unit = {
        if (it.success) {
            onAccept(it)
        } else {
            handleAcceptInviteError(activity, it)
        }
    }
    // Log the accept invite.
    create(EventAction.accept_contributor_invite, EventCategory.general)
        .set(section_id, section.remoteId)
        .set(magazine_id, invite.magazineTarget)
        .submit()
    // The usage event above is submitted before the request, so it is logged whatever the outcome.
    // The request runs on the io scheduler and its results are observed on the Android main
    // thread, so the dialogs are built there. A transport error shows the generic error text.
    FlipboardManager.instance.flapClient.api()
        .acceptContributorInvite(invite.magazineTarget, invite.inviteToken)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .doOnNext(handleErrorResponse)
        .doOnError { showAcceptInviteError(activity) }
        .subscribe(DefaultObserver())
}

private fun handleAcceptInviteError(activity: FlipboardActivity, response: AcceptInviteResponse) {
    // Only error code 1118 checks the requirement flags, and the email check comes first. If both
    // the email and the profile requirement fail, only the email dialog is shown.
    if (response.errorcode == 1118) {
        when {
            response.hasEmailVerifiedRequirementFailed() -> {
                showEmailVerificationDialog(activity, response)
            }
            response.hasProfileCompletenessRequirementFailed() -> {
                showProfileIncompleteDialog(activity, response)
            }
            else -> {
                showAcceptInviteError(activity, response.displaymessage)
            }
        }
    } else {
        showAcceptInviteError(activity, response.displaymessage)
    }
}

/**
 * A null or empty errorText, as in the transport-error call, falls back to the resource message.
 */
private fun showAcceptInviteError(activity: FlipboardActivity, errorText: String? = null) {
    val dialogBuilder = AlertDialogBuilder()
    dialogBuilder.setTitleRes(StringRes.invite_error_title)
    if (errorText.isNullOrEmpty()) {
        dialogBuilder.setMessageRes(StringRes.invite_error_message)
    } else {
        dialogBuilder.setMessage(errorText)
    }
    dialogBuilder.setPositiveButtonRes(StringRes.ok_button)
    dialogBuilder.show(activity.supportFragmentManager, "accept_invite")
}

private fun showProfileIncompleteDialog(activity: FlipboardActivity, response: AcceptInviteResponse) {
    // Show a dialog that allows the user to complete their profile when the profile completeness requirement fails
    val dialogBuilder = AlertDialogBuilder()
    dialogBuilder.setTitle(response.displaymessage)
    // Only the values are used, each as a bullet line. For example, values "a" and "b" give "•
    // a\n• b".
    val profileErrorMessage = response.validationErrors.values.joinToString("\n") { "\u2022 $it" }
    dialogBuilder.setMessage(activity.getString(R.string.profile_incomplete_message_format, profileErrorMessage))
    dialogBuilder.setPositiveButtonRes(StringRes.complete_profile_button)
    dialogBuilder.setNegativeButtonRes(StringRes.cancel_button)
    dialogBuilder.setOnPositiveClick(object : BaseDialogAction() {
        override fun onAction(dialogFragment: DialogFragment) {
            // The base action runs before the update screen is started through the dialog
            // builder's own context.
            super.onAction(dialogFragment)
            // Launch the account update activity.
            val intent = Intent(dialogBuilder.context, UpdateAccountActivity::class.java)
            dialogBuilder.startActivity(intent)
        }
    })
    dialogBuilder.show(activity.supportFragmentManager, "accept_invite")
}

private fun showEmailVerificationDialog(activity: FlipboardActivity, response: AcceptInviteResponse) {
    // Show a dialog for the failed email verification requirement
    val dialogBuilder = AlertDialogBuilder()
    dialogBuilder.setTitle(response.displaymessage)
    dialogBuilder.setMessage(response.emailVerifiedRequirementDisplayReason)
    dialogBuilder.setPositiveButtonRes(R.string.verify_email_button)
    dialogBuilder.setOnPositiveClick(object : BaseDialogAction() {
        override fun onAction(dialogFragment: DialogFragment) {
            // The dialog stays open until the profile refresh calls back, and then it is
            // dismissed.
            super.onAction(dialogFragment)
            // Refresh the user profile.
            AppPromptManager.refreshUserProfile {
                // Close the dialog after user refresh.
                dialogBuilder.dismiss()
            }
        }
    })
    dialogBuilder.show(activity.supportFragmentManager, "accept_invite")
}

/**
 * magazineSectionId is the invite id passed in from acceptInviteById, and that id is also the key
 * used to remove the stored invite.
 */
private fun showInviteAccepted(activity: FlipboardActivity, magazineSectionId: String, boardSection: Section) {
    // We also show a thank you panel after they've accepted the invite.
    val fm = FlipboardManager.instance
    // First-launch completion and clearing the user state happen only when signed in, but the user
    // is saved either way.
    if (fm.isSignedIn) {
        fm.onFirstLaunchDone()
        fm.user.clearState()
    }
    fm.user.saveUser()
    // Remove the stored invite.
    AttributionsRepository.instance.removeInvite(magazineSectionId)
    // Update the section from which the invite was accepted
    FeedUpdater.updateFeed(boardSection, true, false)
    // A prompt for adding the board to the user's home carousel.
    val dialogBuilder = AlertDialogBuilder()
    dialogBuilder.setTitleRes(R.string.invite_accepted_title)
    dialogBuilder.setMessageRes(R.string.invite_accepted_message)
    dialogBuilder.setPositiveButtonRes(R.string.invite_accepted_add_button)
    // Tapping the positive button does not add anything by itself. It opens a second dialog that
    // asks to add the section to home.
    dialogBuilder.setOnPositiveClick(object : BaseDialogAction() {
        override fun onAction(dialogFragment: DialogFragment) {
            showAddToHomePrompt(activity, boardSection)
        }
    })
    dialogBuilder.show(activity.supportFragmentManager, "invite_accepted_cta")
}

private fun showAddToHomePrompt(activity: FlipboardActivity, boardSection: Section) {
    // Show a confirmation dialog that adds the accepted section to the user's favorites.
    val dialogBuilder = AlertDialogBuilder()
    dialogBuilder.setTitleRes(R.string.add_to_home_title)
    dialogBuilder.setMessageRes(R.string.add_to_home_message)
    dialogBuilder.setPositiveButtonRes(R.string.add_to_home_button)
    dialogBuilder.setNegativeButtonRes(R.string.add_to_home_cancel_button)
    dialogBuilder.setOnPositiveClick(object : BaseDialogAction() {
        override fun onAction(dialogFragment: DialogFragment) {
            // The favorite observable is created only when the user confirms, and it is passed
            // together with the usage method and source tags for the add-to-home event.
            MagazineMenuActions.addToFavoritesWithRetry(
                FavoritesRepository.addFavorite(boardSection, "invite"),
                activity,
                "invite",
                boardSection,
                EventDataType.add_to_home,
                MethodEventData.group_magazine_invite_accept,
                "invite",
                false)
        }
    })
    dialogBuilder.show(activity.supportFragmentManager, "add_to_home")
}
