/*
 * Adds a feed type to the drawer section fields it inherits.
 */
package flipboard.model

/**
 * A section as a config file lists it, with its feed type.
 */
open class ConfigSection : ContentDrawerListItemSection() {
    var feedType: String? = null
}
