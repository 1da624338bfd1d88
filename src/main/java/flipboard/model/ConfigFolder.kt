package flipboard.model

/**
 * A group of sections in the content guide, shown as one tab of the explore screen.
 */
class ConfigFolder {
    /** The id other screens open the tab by (a target sub-tab id); null when the guide gives none. */
    var id: String? = null

    /** The tab title. */
    var title: String? = null

    /** The sections (topics, magazines, publishers) the group offers. */
    var sections: List<TocSection>? = null
}
