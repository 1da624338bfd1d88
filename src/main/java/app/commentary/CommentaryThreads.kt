package app.commentary

import com.flipboard.data.models.Commentary

/**
 * Every caller of getEmptyThread gets this same instance, including its mutable count map.
 */
private val EMPTY_THREAD = CommentaryThread()

/**
 * Depth-first pre-order, and it sets parentId on every reply. Example: A with reply B, which has
 * reply C, gives [A, B, C].
 */
private fun flattenInto(commentary: Commentary, list: MutableList<Commentary>) {
    list.add(commentary)
    commentary.replies?.forEach { subcomment ->
        subcomment.parentId = commentary.id
        flattenInto(subcomment, list)
    }
}

/**
 * Add toAdd to the thread, and update the childCount if we can find its parent
 */
fun CommentaryThread.addComment(toAdd: Commentary): CommentaryThread {
    var insertionIndex: Int = -1
    val parentId = toAdd.parentId

    if (parentId != null) {
        // The loop always runs to the end, so insertionIndex ends up one past the last matching
        // entry.
        this.thread.forEachIndexed { index, nextComment ->
            if (nextComment.id == parentId || nextComment.parentId == parentId) {
                //place the new comment after the last comment that is the parent or one of its children
                insertionIndex = index + 1
            }
        }
    }

    val pageKey = this.pageKey
    val thread = this.thread.toMutableList()
    // If the id is already in the thread, nothing is inserted.
    if (!this.commentIds.contains(toAdd.id)) {
        when (insertionIndex) {
            -1 -> thread.add(toAdd) // add the comment to the top level
            else -> {
                thread.add(insertionIndex, toAdd) // add the comment after the parent's last child
                //this.loadedChildCommentsCounts -> map the parent ID to a count of the number of (originally loaded + newly added) children we've added for it
                if (parentId != null) {
                    this.loadedChildCommentsCounts.set(parentId,
                        ( this.loadedChildCommentsCounts[parentId] ?: 0) + 1
                    )
                }
            }
        }
    }
    // The same count map object is handed on, so updates above are also seen through the receiver.
    return CommentaryThread(pageKey, thread, this.loadedChildCommentsCounts)
}

/**
 * Adds the contents of threadToAppend to the receiver, ignoring duplicates and returning
 * a new structure with the contents
 */
fun CommentaryThread.appendThread(
    threadToAppend: CommentaryThread,
    useOriginalPageKey: Boolean = false
    ): CommentaryThread {
    // Entries are checked for duplicates only against the receiver's ids, not against each other.
    val newThread = this.thread + threadToAppend.thread.filter { newComment ->
        !this.commentIds.contains(newComment.id)
    }
    return CommentaryThread(
        pageKey = if (useOriginalPageKey) {
            pageKey
        } else {
            // By default the appended page's key wins, so the next load continues from it.
            threadToAppend.pageKey
        },
        thread = newThread,
        loadedChildCommentsCounts = newThread.countRepliesByParent()
    )
}

/**
 * Counts only direct parents, in first-seen order; top-level comments are skipped. Example: [A,
 * B(parent A), C(parent A)] gives {A=2}.
 */
fun List<Commentary>.countRepliesByParent(): MutableMap<String, Int> {
    val counts = LinkedHashMap<String, Int>()
    for (comment in this) {
        val parentId = comment.parentId
        if (parentId != null) {
            counts[parentId] = (counts[parentId] ?: 0) + 1
        }
    }
    return counts
}

fun List<Commentary>.flattenThreads(): List<Commentary> {
    val commentsToReturn = mutableListOf<Commentary>()
    this.forEach {
        flattenInto(it, commentsToReturn)
    }
    val uniqueCommentsToReturn = commentsToReturn.toList()
    return Commentary.normalizeThread(uniqueCommentsToReturn)
}

fun getEmptyThread(): CommentaryThread {
    return EMPTY_THREAD
}

/**
 * Removes toRemove from the thread, and update the childCount if we can find its parent
 */
fun CommentaryThread.removeComment(toRemove: Commentary): CommentaryThread {
    val parentId = toRemove.parentId

    if (parentId != null) {
        //this.loadedChildCommentsCounts -> map the parent ID to [a count of the number of (originally loaded + newly added) children we've added for it] - 1
        this.loadedChildCommentsCounts[parentId]?.let {
            this.loadedChildCommentsCounts.set(
                parentId,
                if (it > 1) it - 1 else 0
            )
        }
    }

    // List minus removes only the first element equal to toRemove.
    return CommentaryThread(this.pageKey, this.thread - toRemove, this.loadedChildCommentsCounts)
}

fun CommentaryThread.filterComments(predicate: (Commentary) -> Boolean): CommentaryThread {
    // The predicate selects the comments to drop, not the ones to keep.
    val newThread = thread.filterNot(predicate)

    return CommentaryThread(
        pageKey = pageKey,
        thread = newThread,
        loadedChildCommentsCounts = newThread.countRepliesByParent()
    )
}

/**
 * The thread operations above, for callers that reach them through one object.
 */
object CommentaryThreads {
    /** The shared empty thread, see [getEmptyThread]. */
    val emptyThread: CommentaryThread
        get() = getEmptyThread()

    fun addComment(thread: CommentaryThread, toAdd: Commentary): CommentaryThread = thread.addComment(toAdd)

    fun removeComment(thread: CommentaryThread, toRemove: Commentary): CommentaryThread = thread.removeComment(toRemove)

    fun appendThread(thread: CommentaryThread, threadToAppend: CommentaryThread): CommentaryThread =
        thread.appendThread(threadToAppend)

    /** Drops from [thread] the comments [predicate] selects. */
    fun filterComments(thread: CommentaryThread, predicate: (Commentary) -> Boolean): CommentaryThread =
        thread.filterComments(predicate)
}
