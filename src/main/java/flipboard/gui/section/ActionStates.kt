package flipboard.gui.section

/**
 * Holds one state per core action, each defaulting to its own new CoreActionEnv.
 */
class ActionStates(
        val likeState: CoreActionEnv = CoreActionEnv(),
        val commentState: CoreActionEnv = CoreActionEnv(),
        val flipState: CoreActionEnv = CoreActionEnv(),
        val shareState: CoreActionEnv = CoreActionEnv()
)
