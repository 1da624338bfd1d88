package flipboard.model.flapresponse

/**
 * The content guide of one section.
 */
class ContentGuideResponse : FlipboardBaseResponse() {
    /** The groups of related sections, in the order the server lists them. */
    var groups: List<ContentGuideGroup> = emptyList()
}
