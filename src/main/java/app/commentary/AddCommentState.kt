package app.commentary

/** The outcome of adding a comment. */
sealed class AddCommentState {
    /** The comment was posted and read back. */
    object Success : AddCommentState()

    /** The comment was not added, for [error]. */
    data class Error(val error: AddCommentError) : AddCommentState()
}
