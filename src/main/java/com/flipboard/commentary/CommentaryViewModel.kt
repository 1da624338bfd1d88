/*
 * Backs a comment-thread screen. initComment stores the item, read-only flag and nav context, then
 * loads the thread either in one call or page by page into commentsState, which screens read as a
 * Flow. Adding, deleting, blocking, reporting and muting go through the repository, then patch
 * commentsState locally and re-fetch the total count, while repository failures are pushed into
 * commentsLoadState. Compose state flags drive the confirm dialogs, and each confirm flow parks
 * its target comment in a field until the matching action method runs. initComment must run before
 * anything that reads commentItem or navContext, because both are lateinit.
 */
package com.flipboard.commentary

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.commentary.CommentItem
import app.commentary.CommentaryRepository
import app.commentary.CommentaryThread
import app.commentary.CommentaryThreads
import app.commentary.CommentErrorType
import app.commentary.LoadState
import app.commentary.OverflowMenuOptionType as OptionType
import app.commentary.OverflowItem
import app.commentary.OverflowMenuOption
import app.commentary.ReplyCommentState
import app.feed.video.MentionState as CoreActionStates
import app.user.id.UserRepository
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.flap.data.FlapResult
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import resources.R
import ui.util.ClipboardUtil

/**
 * App-level actions such as login, navigation, muting, email verification and analytics arrive as
 * constructor callbacks, so this class invokes them rather than implementing them.
 */
class CommentaryViewModel
constructor(
    private val repository: CommentaryRepository,
    private val userRepository: UserRepository,
    private val userImageUrl: () -> String,
    private val userName: () -> String,
    private val notifyItemChanged: (itemId: String, remoteId: String) -> Unit,
    private val openSectionLink: (context: Context, sectionLink: ValidSectionLink, navReference: String) -> Unit,
    private val isLoggedInToService: (String) -> Boolean,
    private val loginService: (context: Context, serviceId: String, navReference: String, onLoginResult: (Boolean) -> Unit) -> Unit,
    private val showVerifyEmailPrompt: (context: Context, itemId: String?, itemRemoteId: String?, action: String, navReference: String?) -> Unit,
    private val muteAuthorFunction: (serviceId: String, authorId: String, authorSection: String) -> Unit,
    private val getCommonItemUsageEvent: (eventCategory: EventCategory, eventAction: EventAction, itemId: String?, remoteId: String) -> UsageEvent?,
    private val communityGuidelinesUrl: () -> String?,
) : ViewModel() {
    // Assigned only in initComment, so getNavContext, getCommentItem and every method that uses
    // them throw UninitializedPropertyAccessException if called earlier.
    private lateinit var navContext: String
    private lateinit var commentItem: CommentItem
    private var isReadOnly = false
    // Each pending-target field holds the comment picked from the overflow menu between the tap
    // that raises a dialog flag and the call that confirms it. Block clears its target on every
    // path, while delete and report clear theirs only on success.
    private var commentToBlock: Commentary? = null
    private var commentToDelete: Commentary? = null
    private var commentToReport: Commentary? = null
    // Only addCommentSuspend ever sets this to Success. Errors are returned to the caller instead
    // of being stored here.
    private val replyCommentState = MutableStateFlow<ReplyCommentState>(ReplyCommentState.Idle)

    // Holds the comment the user is acting on. addCommentSuspend reads it to choose the reply
    // parent and clears it after a successful post.
    private val commentState = mutableStateOf<OverflowItem?>(null)
    private val hasText = mutableStateOf(false)
    private val isSubmitting = mutableStateOf(false)
    private val isDeleting = mutableStateOf(false)
    private val isBlocking = mutableStateOf(false)
    private val isReporting = mutableStateOf(false)
    private val isToxicWarningShown = mutableStateOf(false)
    private val commentCount = MutableStateFlow(0)

    // Empty means there is no load result or error to show. Failures are wrapped as
    // Loaded(response) so the UI can report them.
    private val commentsLoadState = MutableStateFlow<LoadState>(LoadState.Empty)
    private val commentsState = MutableStateFlow<CommentaryThread>(CommentaryThreads.emptyThread)

    fun setSubmitting(value: Boolean) {
        isSubmitting.value = value
    }

    fun setHasText(value: Boolean) {
        hasText.value = value
    }

    fun setToxicWarningShown(value: Boolean) {
        isToxicWarningShown.value = value
    }

    fun setBlocking(value: Boolean) {
        isBlocking.value = value
    }

    fun setDeleting(value: Boolean) {
        isDeleting.value = value
    }

    fun setReporting(value: Boolean) {
        isReporting.value = value
    }

    // Once the user starts a new draft, a previous Success is reset to Idle so the new text is not
    // shown as already sent.
    fun onCommentTextChanged(updatedText: String) {
        setHasText(updatedText.isNotBlank())
        if (replyCommentState.value == ReplyCommentState.Success) {
            replyCommentState.value = ReplyCommentState.Idle
        }
    }

    fun addComment(
        context: Context,
        mentionsString: CoreActionStates,
        forceUpload: Boolean,
        onAddCommentComplete: () -> Unit
    ) {
        viewModelScope.launch {
            if (!isLoggedInToService(commentItem.service)) {
                // After a successful login the call re-enters addComment with forceUpload set to
                // true, overriding the caller's value. A failed login does nothing, and
                // onAddCommentComplete is not called.
                loginService(context, commentItem.service, getNavContext()) { loginSuccessful ->
                    if (loginSuccessful) {
                        addComment(context, mentionsString, true, onAddCommentComplete)
                    }
                }
                return@launch
            }
            // This local value shadows the replyCommentState field for the rest of the block.
            val replyCommentState = addCommentSuspend(mentionsString, forceUpload)
            when {
                replyCommentState is ReplyCommentState.Success -> {
                    onAddCommentComplete()
                    notifyItemChanged(commentItem.itemId, commentItem.remoteId)
                }

                // An unverified author gets the email-verification prompt, tagged with the action
                // "comment".
                replyCommentState is ReplyCommentState.Error &&
                        replyCommentState.type == CommentErrorType.UNVERIFIED_USER -> {
                    showVerifyEmailPrompt(
                        context,
                        commentItem.itemId,
                        commentItem.itemRemoteId,
                        "comment",
                        getNavContext()
                    )
                }

                else -> {
                    // Every other outcome, including TOXIC_COMMENT_WARNING, ends here, so a toast
                    // appears alongside the toxic-warning dialog.
                    Toast.makeText(context, context.getString(R.string.add_comment_error), Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    private suspend fun addCommentSuspend(
        mentionsString: CoreActionStates,
        shouldForceUpload: Boolean
    ): ReplyCommentState {
        setSubmitting(true)
        // A reply is attached to the thread's parent comment, or to the selected comment itself
        val parentId = (getCommentState() as? OverflowItem.CommentaryItem)?.commentary?.let {
            it.parentId ?: it.id
        }

        val (newComment, replyCommentState) = repository.addComment(
            mentionsString.text,
            mentionsString.mentionLinks,
            parentId,
            getCommentItem(),
            shouldForceUpload
        )
        // The submitting flag is cleared before the result is inspected, so it drops on success
        // and on failure alike.
        setSubmitting(false)
        // On failure the published state flow and commentState stay untouched, so a retry still
        // targets the same parent.
        if (replyCommentState != ReplyCommentState.Success) {
            if (replyCommentState is ReplyCommentState.Error &&
                replyCommentState.type == CommentErrorType.TOXIC_COMMENT_WARNING
            ) {
                // Raises the warning dialog and logs its enter event; trackToxicWarningExit logs
                // the matching exit.
                setToxicWarningShown(true)
                logToxicWarningEnter()
            }

            return replyCommentState
        }
        // The count is re-fetched from the server rather than incremented locally.
        updateTotalCommentCount()
        // A Success can come with a null comment. In that case the count still refreshes, but the
        // local thread is left as it was.
        newComment?.let {
            commentsState.value = CommentaryThreads.addComment(commentsState.value, newComment)
        }
        // Reset comment state
        setCommentState(null)
        this.replyCommentState.value = replyCommentState
        return replyCommentState
    }

    fun getCommentState() = commentState.value

    // The flow forwards the StateFlow, so each collector first receives the current value and then
    // later changes, with equal consecutive values conflated.
    fun getReplyCommentStateFlow(): Flow<ReplyCommentState> = channelFlow {
        replyCommentState.collect { send(it) }
    }

    fun setCommentState(state: OverflowItem?) {
        commentState.value = state
    }

    // The default argument lets the block dialog's confirm call this without arguments, while
    // reportSelectedComment passes its comment explicitly.
    fun blockComment(commentary: Commentary? = commentToBlock) {
        viewModelScope.launch {
            // The count is refreshed before the block request, so it reflects the thread before
            // the author's comments are removed.
            updateTotalCommentCount()
            // With no comment to block, the method emits a Loaded state holding an empty
            // FlapResult, clears the pending target and closes the dialog.
            val authorId = commentary?.authorId ?: run {
                getCommentsLoadState().emit(LoadState.Loaded(FlapResult()))
                commentToBlock = null
                setBlocking(false)
                return@launch
            }
            val response = repository.blockAuthor(authorId)
            if (response.isSuccess()) {
                // Drop the author's comments and the replies to them
                val toRemove = mutableListOf<String>()
                // toRemove only contains ids seen so far, so a reply is caught only if
                // filterComments visits its parent first. A matched comment with a null id is
                // recorded as "".
                commentsState.value = CommentaryThreads.filterComments(commentsState.value) {
                    val isAuthorIdMatch = it.authorId == authorId
                    if (isAuthorIdMatch) {
                        toRemove.add(it.id ?: "")
                    }
                    isAuthorIdMatch || (it.isReply && toRemove.contains(it.parentId))
                }
            } else {
                getCommentsLoadState().emit(LoadState.Loaded(response))
            }

            // The pending target and blocking flag are cleared whether the block succeeded or
            // failed.
            commentToBlock = null
            setBlocking(false)
        }
    }

    // The guard skips re-emitting Empty. tryEmit on a MutableStateFlow always succeeds.
    fun resetCommentsLoadState() {
        if (commentsLoadState.value == LoadState.Empty) return
        commentsLoadState.tryEmit(LoadState.Empty)
    }

    fun getCommentsThread(): Flow<CommentaryThread> = channelFlow {
        commentsState.collect { send(it) }
    }

    fun getUserImageUrl() = userImageUrl()

    // Returns the provider function itself, whereas getUserImageUrl invokes its provider.
    // getCommunityGuidelinesUrl behaves the same way as this method.
    fun getUserName() = userName

    // Stages the comment and raises the delete dialog; deleteSelectedComment carries out the
    // deletion.
    fun confirmDeleteComment(commentaryToDelete: Commentary) {
        commentToDelete = commentaryToDelete
        setDeleting(true)
    }

    fun deleteSelectedComment() {
        viewModelScope.launch {
            // When nothing is staged, the call does nothing.
            val commentToDelete = commentToDelete ?: return@launch
            val response = repository.deleteComment(commentToDelete, getCommentItem().threadId)
            // On failure the staged comment and the isDeleting flag stay set, so the dialog can
            // retry.
            if (!response.isSuccess()) {
                getCommentsLoadState().emit(LoadState.Loaded(response))
                return@launch
            }

            // The this@ qualifier is needed because the local val shadows the field.
            this@CommentaryViewModel.commentToDelete = null
            setDeleting(false)
            updateTotalCommentCount()
            commentsState.value = CommentaryThreads.removeComment(commentsState.value, commentToDelete)
        }
    }

    // After the mute callback, the whole thread is reloaded from scratch rather than filtered
    // locally.
    private fun muteComment(commentary: Commentary) {
        viewModelScope.launch {
            muteAuthorFunction(commentary.service, commentary.authorId, commentary.authorSection)
            refreshCommentary()
        }
    }

    // A caption gets COPY only. Someone else's comment gets COPY, BLOCK, MUTE and REPORT, plus
    // REMOVE if canDelete is true. The user's own deletable comment gets REMOVE and COPY. Each
    // action acts on the comment passed in when tapped, which need not be the commentary argument.
    fun buildCommentActions(
        context: Context,
        isCaption: Boolean,
        commentary: Commentary?
    ): List<OverflowMenuOption> {
        return buildList {
            if (!isCaption && commentary?.canDelete == true) {
                add(
                    OverflowMenuOption(OptionType.REMOVE) {
                        it?.let {
                            confirmDeleteComment(it)
                        }
                    }
                )
            }
            add(
                OverflowMenuOption(OptionType.COPY) {
                    (it?.text ?: getCommentItem().attribution?.caption)?.let {
                        ClipboardUtil.copyToClipboard(context, it)
                    }
                }
            )
            if (!isCaption && commentary != null && !isOwnComment(commentary)) {
                add(
                    OverflowMenuOption(OptionType.BLOCK) {
                        // A null tapped comment is stored as-is, and blockComment then takes its
                        // no-comment path.
                        commentToBlock = it
                        setBlocking(true)
                    }
                )
                add(
                    OverflowMenuOption(OptionType.MUTE) {
                        it?.let {
                            muteComment(it)
                        }
                    }
                )
                add(
                    OverflowMenuOption(OptionType.REPORT) {
                        commentToReport = it
                        setReporting(true)
                    }
                )
            }
        }
    }

    fun getCommentItem() = commentItem

    // Returns the read-only flag set by initComment.
    fun isCaption() = isReadOnly

    fun getCommunityGuidelinesUrl() = communityGuidelinesUrl

    fun isDeleting() = isDeleting.value

    fun isBlocking() = isBlocking.value

    fun isSubmitting() = isSubmitting.value

    fun isToxicWarningShown() = isToxicWarningShown.value

    fun isReporting() = isReporting.value

    fun getShowVerifyEmailPrompt() = showVerifyEmailPrompt

    fun getIsLoggedInToService() = isLoggedInToService

    fun getLoginService() = loginService

    fun getCommentsLoadState() = commentsLoadState

    fun getCommentCount() = commentCount

    fun getOpenSectionLink() = openSectionLink

    fun getNavContext() = navContext

    fun initComment(commentItem: CommentItem, isReadOnly: Boolean, navContext: String) {
        this.commentItem = commentItem
        this.isReadOnly = isReadOnly
        this.navContext = navContext
        viewModelScope.launch {
            refreshCommentary()
        }
    }

    private suspend fun refreshCommentary() {
        // Clearing the thread first makes loadMoreComments see emptyThread and fetch the first
        // page.
        commentsState.value = CommentaryThreads.emptyThread
        updateTotalCommentCount()
        if (getCommentItem().isPaginated) {
            loadMoreComments()
        } else {
            val result = repository.refreshCommentaryThread(getCommentItem().threadId)
            // A thread paired with Empty is shown. A null thread, or any non-Empty state, is
            // emitted to commentsLoadState and leaves the thread empty.
            if (result.first != null && result.second == LoadState.Empty) {
                commentsState.value = result.first!!
            } else {
                commentsLoadState.emit(result.second)
            }
        }
    }

    fun loadMoreComments() {
        viewModelScope.launch {
            val currentThread = commentsState.value
            // Returns once the last page is reached, meaning there is no page key and the thread
            // is not empty. emptyThread always passes, so the first page loads.
            if (!currentThread.hasPageKey() && currentThread != CommentaryThreads.emptyThread) return@launch

            val result = repository.loadCommentaryThread(
                getCommentItem().threadId,
                currentThread.pageKey()
            )
            // Empty signals success; any other state is reported and the thread stays unchanged.
            if (result.second == LoadState.Empty) {
                result.first?.let {
                    // Appends to the thread captured before the request, not to whatever
                    // commentsState holds when the request returns.
                    commentsState.value = CommentaryThreads.appendThread(
                        currentThread,
                        result.first!!
                    )
                }
            } else {
                getCommentsLoadState().emit(result.second)
            }
        }
    }

    // The count comes from the last item's commentCount, truncated to Int. With no items or a null
    // count, commentCount keeps its previous value and the method returns null.
    private suspend fun updateTotalCommentCount(): Number? {
        val result = repository.refreshCommentActivity(getCommentItem().threadId)
        val contentImpl = result.items?.lastOrNull()
        contentImpl?.commentCount?.let {
            commentCount.value = it.toInt()
            return it
        }
        return null
    }

    // For a null comment this is false unless getUid() also returns null.
    fun isOwnComment(comment: Commentary?): Boolean =
        comment?.authorId == userRepository.getUid()

    fun reportSelectedComment() {
        viewModelScope.launch {
            val commentToReport = commentToReport ?: return@launch
            val response = repository.flagComment(getCommentItem(), commentToReport)
            if (response.isSuccess()) {
                // Mute and block each launch their own coroutine, so the report flags are cleared
                // without waiting for them, and both may refresh the thread.
                muteComment(commentToReport)
                blockComment(commentToReport)
                this@CommentaryViewModel.commentToReport = null
                setReporting(false)
            } else {
                // On failure the reported comment and the isReporting flag stay set.
                getCommentsLoadState().emit(LoadState.Loaded(response))
            }
        }
    }

    fun trackSocialCardView() {
        // When the event factory returns null, nothing is sent; otherwise nav_from and filter are
        // attached before submitting.
        getCommonItemUsageEvent(
            EventCategory.item,
            EventAction.social_card_view,
            getCommentItem().itemId,
            getCommentItem().remoteId
        )?.apply {
            set(
                UsageEvent.CommonEventData.nav_from,
                getCommentItem().navFrom
            )
            set(UsageEvent.CommonEventData.filter, getCommentItem().filter)
            submit(true)
        }
    }

    fun trackShowHiddenComment() {
        getCommonItemUsageEvent(
            EventCategory.social,
            EventAction.show_hidden_comment,
            getCommentItem().itemId,
            getCommentItem().remoteId
        )?.apply {
            submit()
        }
    }

    // target_id is set to accept only when the user chose to continue posting.
    fun trackToxicWarningExit(didContinue: Boolean) {
        UsageEvent.create(EventAction.exit, EventCategory.user_comm).apply {
            set(
                UsageEvent.CommonEventData.item_type,
                UsageEvent.ItemType.toxic_warning_dialog
            )
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog)
            if (didContinue) {
                set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
            }
            submit()
        }
    }

    // Logs the enter event for the toxic-warning dialog, paired with trackToxicWarningExit.
    private fun logToxicWarningEnter() {
        val event = UsageEvent.create(EventAction.enter, EventCategory.user_comm)
        event.apply {
            set(
                UsageEvent.CommonEventData.item_type,
                UsageEvent.ItemType.toxic_warning_dialog
            )
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog)
            submit()
        }
    }
}
