/*
 * Wraps the FlapService calls behind a comment screen: loading comment threads, posting, deleting
 * and flagging comments, and blocking authors. Each network call runs on Dispatchers.IO. Most
 * methods turn a NetworkResult.Error into a result object with isSuccess false and the error
 * message, so callers check a flag rather than catch an exception. Loaded items are converted,
 * stripped of muted or hidden comments, flattened and counted per parent into a CommentaryThread.
 * Posting is followed by a second request that reloads the new comment by id before a usage event
 * is sent.
 */
package app.commentary

import app.convert.CommentaryConverter
import app.feed.video.VideoProvider
import app.flap.FlapService
import app.network.NetworkResult
import app.serialization.json
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.MentionLink
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.CommentaryResultItem
import com.flipboard.networking.flap.data.FlapResult
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both function parameters are called on each use rather than cached, so a change to the muted
 * list shows up on the next load.
 */
class CommentaryRepository(
    private val flapService: FlapService,
    /**
     * Supplies the ids of the authors whose comments are hidden
     */
    private val getMutedAuthorsFunction: () -> List<String>,
    /**
     * Builds the common item usage event
     */
    private val getCommonItemUsageEvent: (UsageEvent.EventCategory, UsageEvent.EventAction, String?, String?) -> UsageEvent?
) {

    /**
     * Requests the commentary for one social id. On error it builds a CommentaryResult with
     * isSuccess false and the error text in message, and refreshCommentaryThread reads that flag.
     */
    private suspend fun fetchCommentary(socialId: String) = withContext(Dispatchers.IO) {
        when (val result = flapService.getCommentary(listOf(socialId), false)) {
            is NetworkResult.Error -> CommentaryResult().apply {
                isSuccess = false
                message = result.error?.message
            }
            is NetworkResult.Success -> result.value
        }
    }

    /**
     * Requests one page of up to 25 comments, passing pageKey through unchanged. The error result
     * gets an explicit empty item list.
     */
    private suspend fun fetchComments(socialId: String, pageKey: String?) = withContext(Dispatchers.IO) {
        when (val result = flapService.getComments(listOf(socialId), 25, pageKey)) {
            is NetworkResult.Error -> CommentaryResult(emptyList()).apply {
                isSuccess = false
                message = result.error?.message
            }
            is NetworkResult.Success -> result.value
        }
    }

    /**
     * Convert a [CommentaryResultItem] into a [CommentaryThread]
     */
    private fun CommentaryResultItem?.toCommentaryThread(): CommentaryThread {
        // A missing item gives an empty thread instead of null, so a successful load always
        // returns a thread.
        if (this == null) {
            return getEmptyThread()
        }
        val mutedAuthors = getMutedAuthorsFunction()
        // Null entries are dropped before conversion, and a null commentary list becomes an empty
        // one.
        val rawCommentary = commentary?.filterNotNull()?.map { CommentaryConverter.toCommentary(it) } ?: emptyList()
        // A comment is removed if its author id is in the muted list or its hidden flag is true.
        // For example, with three comments where one author is muted and another comment is
        // hidden, only one comment reaches flattenThreads.
        val commentary = rawCommentary.filterNot {
            mutedAuthors.contains(it.authorId) || it.hidden == true
        }
        val flatThread = commentary.flattenThreads()
        val replyCounts = flatThread.countRepliesByParent()
        // The item's commentsPageKey is kept in the thread so the caller can request the next
        // page.
        return CommentaryThread(commentsPageKey, flatThread, replyCounts)
    }

    private suspend fun loadCommentById(socialId: String) = withContext(Dispatchers.IO) {
        when (val result = flapService.getCommentById(socialId)) {
            is NetworkResult.Error -> CommentaryResult().apply {
                isSuccess = false
                message = result.error?.message
            }
            is NetworkResult.Success -> result.value
        }
    }

    suspend fun addComment(text: String, mentionLinks: List<MentionLink>,
                           parentId: String?, target: CommentItem, anonymous: Boolean): Pair<Commentary?, ReplyCommentState> {
        val mentionLinksStr = mentionLinks.map {
            json.encodeToString(MentionLink.Companion.serializer(), it)
        }
        // Declared outside withContext because the block yields only the state, so the converted
        // comment is handed out through this variable.
        var addedComment: Commentary? = null
        val result: ReplyCommentState = withContext(Dispatchers.IO) {
            when (val result = flapService.postComment(target.threadId, text, mentionLinksStr,
                parentId, anonymous)) {
                is NetworkResult.Error -> ReplyCommentState.Error(CommentErrorType.OTHER)
                is NetworkResult.Success -> {
                    val commentPostResult = result.value
                    val sid = commentPostResult.id
                    // A reply without success or without an id is an error. Code 1108 maps to
                    // TOXIC_COMMENT_WARNING, code 1109 to UNVERIFIED_USER, and any other code to
                    // OTHER.
                    if (!commentPostResult.isSuccess || sid == null) {
                        return@withContext ReplyCommentState.Error(
                            when (commentPostResult.code) {
                                1108 -> CommentErrorType.TOXIC_COMMENT_WARNING
                                1109 -> CommentErrorType.UNVERIFIED_USER
                                else -> CommentErrorType.OTHER
                            }
                        )
                    }
                    // Reloads the new comment by the returned id and takes the first commentary of
                    // the first item. A failed reload leaves commentary null.
                    val commentary = loadCommentById(sid).items?.firstOrNull()?.commentary?.firstOrNull()?.let {
                        CommentaryConverter.toCommentary(it)
                    }
                    // parentId is set from the argument, not from the reloaded data.
                    commentary?.parentId = parentId
                    addedComment = commentary
                    // The usage event is sent only when the reload produced a comment. tap_count
                    // records the number of mention links, for example 2 for two mentions.
                    commentary?.let {
                        getCommonItemUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment,
                            target.itemId, target.remoteId)?.apply {
                            set(UsageEvent.CommonEventData.method, target.method)
                            set(UsageEvent.CommonEventData.tap_count, mentionLinks.size)
                            set(UsageEvent.CommonEventData.filter, target.filter)
                        }?.submit(true)
                    }
                    // Even when the post itself succeeded, a null reload reports Error(OTHER), and
                    // the pair then holds a null comment.
                    when (commentary) {
                        null -> ReplyCommentState.Error(CommentErrorType.OTHER)
                        else -> ReplyCommentState.Success
                    }
                }
            }
        }
        return Pair(addedComment, result)
    }

    suspend fun blockAuthor(authorId: String): FlapResult {
        return withContext(Dispatchers.IO) {
            // Blocks a single author, passing VideoProvider.flipboard.name as the provider
            // argument.
            when (val result = flapService.blockUsers(listOf(authorId), VideoProvider.flipboard.name)) {
                is NetworkResult.Error -> FlapResult().apply {
                    isSuccess = false
                    errormessage = result.error?.message
                }
                is NetworkResult.Success -> result.value
            }
        }
    }

    /**
     * Delete the given comment
     */
    suspend fun deleteComment(comment: Commentary, socialId: String): FlapResult {
        return withContext(Dispatchers.IO) {
            // The service gets the social id together with the id of the comment being deleted.
            when (val result = flapService.deleteComment(socialId, comment.id)) {
                is NetworkResult.Error -> FlapResult().apply {
                    isSuccess = false
                    errormessage = result.error?.message
                }
                is NetworkResult.Success -> result.value
            }
        }
    }

    /**
     * Flag a comment as inappropriate
     */
    suspend fun flagComment(target: CommentItem, comment: Commentary): FlapResult {
        return withContext(Dispatchers.IO) {
            // The item's thread is the object flagged, in the section the item is shown in.
            when (val result = flapService.flagItem(target.threadId,
                target.remoteId,
                comment.itemId, "reportComment", comment.id, comment.authorId)) {
                is NetworkResult.Error -> FlapResult().apply {
                    isSuccess = false
                    errormessage = result.error?.message
                }
                is NetworkResult.Success -> result.value
            }
        }
    }

    /**
     * Loads one page through fetchComments. Success gives the converted thread with
     * LoadState.Empty; failure gives a null thread and LoadState.Loaded wrapping the failed
     * result.
     */
    internal suspend fun loadCommentaryThread(socialId: String, pageKey: String?): Pair<CommentaryThread?, LoadState> {
        val result = fetchComments(socialId, pageKey)
        return if (result.isSuccess) {
            Pair((result.items?.firstOrNull()).toCommentaryThread(), LoadState.Empty)
        } else {
            Pair(null, LoadState.Loaded(result))
        }
    }

    suspend fun refreshCommentActivity(socialId: String): CommentaryResult {
        return withContext(Dispatchers.IO) {
            // The error result here stores the text in errormessage, whereas the fetch methods
            // above use message.
            when (val result = flapService.getCommentActivity(listOf(socialId))) {
                is NetworkResult.Error -> CommentaryResult().apply {
                    isSuccess = false
                    errormessage = result.error?.message
                }
                is NetworkResult.Success -> result.value
            }
        }
    }

    /**
     * Has the same result shape as loadCommentaryThread, but it uses fetchCommentary with no page
     * key, so it reloads the thread from the commentary endpoint.
     */
    internal suspend fun refreshCommentaryThread(socialId: String): Pair<CommentaryThread?, LoadState> {
        val result = fetchCommentary(socialId)
        return if (result.isSuccess) {
            Pair((result.items?.firstOrNull().toCommentaryThread()), LoadState.Empty)
        } else {
            Pair(null, LoadState.Loaded(result))
        }
    }

    companion object
}
