package flipboard.model.flapresponse

/**
 * The topic groups offered when customizing a board.
 */
class CustomizeBoardResponse : FlipboardBaseResponse() {
    /** The groups of sub-topics to choose from. */
    var groups: List<TopicGroup> = emptyList()
}
