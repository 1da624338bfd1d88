package flipboard.model.flapresponse

/**
 * The content guide of one section.
 */
class ContentGuideResponse : FlipboardBaseResponse()
