package app.commentary

/** Why a comment could not be added. */
enum class CommentErrorType {
    /** The server judged the text abusive and asks the user to rewrite it. */
    TOXIC_COMMENT_WARNING,

    /** The user must confirm their email address before commenting. */
    UNVERIFIED_USER,

    /** Any other failure (network, server). */
    OTHER,
}
