package flipboard.model.flapresponse

/**
 * The boards (topic collections) recommended to the user.
 */
class RecommendedBoards : FlipboardBaseResponse() {
    /** The topics recommended for this user, from what they follow. */
    var recommendedResults: List<flipboard.model.TopicInfo> = emptyList()

    /** The topics the editors recommend, in the order to show them. */
    var editorialResults: List<flipboard.model.TopicInfo> = emptyList()
}
