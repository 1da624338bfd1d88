package flipboard.model.flapresponse

/**
 * The boards (topic collections) recommended to the user.
 */
class RecommendedBoards : FlipboardBaseResponse()
