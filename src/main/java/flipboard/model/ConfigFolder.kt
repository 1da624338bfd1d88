package flipboard.model

/**
 * A group of sections in the content guide, shown as one tab of the explore screen.
 */
class ConfigFolder {
    /** The tab title. */
    var title: String? = null

    /** The sections (topics, magazines, publishers) the group offers. */
    var sections: List<TocSection>? = null
}
