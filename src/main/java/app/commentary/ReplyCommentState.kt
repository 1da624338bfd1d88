package app.commentary

/** Where posting a comment stands. */
sealed class ReplyCommentState {
    /** Nothing posted since the user last typed. */
    object Idle : ReplyCommentState()

    /** The comment was posted and read back. */
    object Success : ReplyCommentState()

    /** The comment was not added, for [type]. */
    data class Error(val type: CommentErrorType) : ReplyCommentState()
}
