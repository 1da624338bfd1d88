package flipboard.gui.section

/**
 * Holds one state per core action, each defaulting to its own new CoreActionEnv.
 */
class ActionStates(
        val likeState: CoreActionEnv = CoreActionEnv(),
        val commentState: CoreActionEnv = CoreActionEnv(),
        val flipState: CoreActionEnv = CoreActionEnv(),
        val shareState: CoreActionEnv = CoreActionEnv()
) {
    /** The like button's state (the same as [likeState]). */
    val like: CoreActionEnv get() = likeState

    /** The comment button's state (the same as [commentState]). */
    val comment: CoreActionEnv get() = commentState

    /** The flip button's state (the same as [flipState]). */
    val flip: CoreActionEnv get() = flipState

    /** The share button's state (the same as [shareState]). */
    val share: CoreActionEnv get() = shareState
}
