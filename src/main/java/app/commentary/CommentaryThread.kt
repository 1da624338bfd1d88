package app.commentary

import com.flipboard.data.models.Commentary

/**
 * The count map is mutable and passed along by reference between threads.
 */
data class CommentaryThread(
    val pageKey: String? = null,
    // All of the comments in the reply flat-threaded, recursively
    val thread: List<Commentary> = emptyList(),
    val loadedChildCommentsCounts: MutableMap<String, Int> = mutableMapOf()
) {
    /**
     * Computed once at construction, so it reflects thread only as it was then.
     */
    val commentIds: List<String> = thread.map { it.id }
    fun hasPageKey(): Boolean = pageKey != null
}
