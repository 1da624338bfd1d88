package flipboard.model.flapresponse

/**
 * The topic groups offered when customizing a board.
 */
class CustomizeBoardResponse : FlipboardBaseResponse()
