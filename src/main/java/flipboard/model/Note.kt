package flipboard.model

/**
 * A short text the server attaches to a section (why it is recommended...), with the section
 * links its text names.
 */
data class Note(
    var text: String? = null,
    var sectionLinks: List<FeedSectionLink>? = null,
)
