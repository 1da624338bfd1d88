/*
 * Plain mutable fields a drawer section row carries; ConfigSection extends it with a feed type.
 */
package flipboard.model

/**
 * A section entry of a content drawer list (a config section list, search results...): what it
 * shows and the section it opens.
 */
open class ContentDrawerListItemSection {
    /**
     * Typed Any?, so readers must check its runtime type before use.
     */
    var remoteid: Any? = null
    var title: String? = null
    var sectionTitle: String? = null
    var description: String? = null
    var service: String? = null
    var imageURL: String? = null
    var _private: Boolean = false
    /** Whether the section's items are shown numbered. */
    var enumerated: Boolean = false
}
